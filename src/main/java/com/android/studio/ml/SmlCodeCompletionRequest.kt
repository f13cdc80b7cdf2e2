/*
 * Describes one code-completion call as prefix and suffix text, the file's path and MIME type, a
 * blank-line flag, and related files each tagged with a reason.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** Request object for code completion. */
data class SmlCodeCompletionRequest(
  val prefix: String,
  val suffix: String,
  val filePath: String,
  val mimeType: MimeType,
  val isOnBlankLine: Boolean,
  val relatedFiles: List<RelatedFile>,
  val completionRequestMetadata: Any? = null, // backend specific request metadata
) {
  data class RelatedFile(val path: String, val content: String, val reason: RelatedFileReason)

  enum class RelatedFileReason {
    CurrentlyOpen,
    RecentlyOpened,
    RecentlyEdited,
    Colocated,
    RelatedFile,
  }
}
