// Stand-in for the Android tools path type (host, not served): only the members this plug-in calls.
package com.android.ide.common.util

/** A file-system path kept as text. */
data class PathString(val rawPath: String) {
  override fun toString() = rawPath
}
