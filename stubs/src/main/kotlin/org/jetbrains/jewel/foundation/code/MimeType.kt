// Stand-in for Jewel's code MimeType (not served): the language of a code block, as a MIME type string.
package org.jetbrains.jewel.foundation.code

@JvmInline
value class MimeType(val value: String) {
  override fun toString(): String = value
}
