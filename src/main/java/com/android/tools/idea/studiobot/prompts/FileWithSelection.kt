package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType

/**
 * A file given to the model as context: its [full] text, the [selected] part the request is about,
 * its [path] (relative to the project where possible) and its [mimeType].
 */
data class FileWithSelection(
  val full: String,
  val selected: String,
  val path: String,
  val mimeType: MimeType,
)
