package com.android.studio.ml.bot.ui.compose.timeline

import com.android.tools.idea.studiobot.MimeType

/** An attachment with a type related to a specific context or use case */
sealed interface TypedAttachment : Attachment {
  /**
   * Every typed attachment exposes its MIME type so consumers can branch on content.
   */
  val mimeType: MimeType
}
