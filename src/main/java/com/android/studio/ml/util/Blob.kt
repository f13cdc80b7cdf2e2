package com.android.studio.ml.util

import com.android.tools.idea.studiobot.MimeType

/** Binary data (e.g. an image) attached to a request, with its mime type. */
class Blob(val data: ByteArray, val mimeType: MimeType) {
  override fun equals(other: Any?): Boolean =
    other is Blob && mimeType == other.mimeType && data.contentEquals(other.data)

  override fun hashCode(): Int = 31 * data.contentHashCode() + mimeType.hashCode()

  override fun toString(): String = "Blob(mimeType=$mimeType, size=${data.size})"
}
