package com.android.studio.ml.bot.ui.compose.timeline

/** An attachment with a type related to a specific context or use case */
internal sealed interface TypedAttachment : Attachment {
  /**
   * Every typed attachment exposes its MIME type so consumers can branch on content.
   */
  val mimeType: MimeType
}
