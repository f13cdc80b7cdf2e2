package com.android.studio.ml.bot.ui.compose.timeline

import java.nio.file.Path

/**
 * A user provided local file attachment that should be sent to the model. [path] is the file system path to the local
 * file being attached.
 */
sealed interface LocalFileAttachment : TypedAttachment {
  /**
   * Unlike ImageAttachment.path, this path is never null.
   */
  val path: Path
}
