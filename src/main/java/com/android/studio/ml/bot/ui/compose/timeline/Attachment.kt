package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.State
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.tools.idea.studiobot.MimeType
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

sealed interface Attachment {

  val id: String

  /**
   * Represents an image that was loaded from disk.
   */
  data class Image(
    override val path: Path,
    override val painter: State<LoadablePainter>,
  ) : ImageAttachment, LocalFileAttachment {
    /**
     * This runs before the init checks, so an unsupported extension fails construction with
     * IllegalStateException even when the file is missing.
     */
    override val mimeType: MimeType =
      ImageAttachment.SupportedImageTypes.mimeTypeForExtensionOrNull(path.extension)
        ?: error("Unsupported file for image attachments: ${path.name}")
    /**
     * The id is the absolute path, so relative and absolute paths to the same file give the same
     * id.
     */
    override val id = path.absolutePathString()

    init {
      // Construction throws IllegalStateException unless the path is an existing regular file, for
      // example when it names a directory.
      check(path.isRegularFile()) { "Only use files for attachments" }
      check(path.exists()) { "Path points to a non-existent file" }
    }

    // Painters are compared by their class and current value rather than by the State instance.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Image
      if (path != other.path) return false
      if (painter.javaClass != other.painter.javaClass) return false
      if (painter.value != other.painter.value) return false
      if (mimeType != other.mimeType) return false
      if (id != other.id) return false
      return true
    }

    override fun hashCode(): Int {
      var result = path.hashCode()
      // The hash follows the painter's current value to match equals, so it changes whenever that
      // State updates.
      result = 31 * result + painter.value.hashCode()
      result = 31 * result + mimeType.hashCode()
      result = 31 * result + id.hashCode()
      return result
    }
  }

  /**
   * Attachment that's completely loaded in-memory, as opposed to [Image], which uses a [Path] to
   * get the image details. It does not implement [LocalFileAttachment] because there's no path
   * that's associated with it yet.
   */
  data class InMemoryImage(
    override val id: String,
    override val path: Path?,
    override val mimeType: MimeType,
    override val painter: State<LoadablePainter.Loaded>,
  ) : ImageAttachment {

    // The path is not part of the identity; painters are compared by their class and current value.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as InMemoryImage
      if (id != other.id) return false
      if (mimeType != other.mimeType) return false
      if (painter.javaClass != other.painter.javaClass) return false
      if (painter.value != other.painter.value) return false
      return true
    }

    override fun hashCode(): Int {
      // The path is left out of the hash to match equals.
      var result = id.hashCode()
      result = 31 * result + mimeType.hashCode()
      result = 31 * result + painter.value.hashCode()
      return result
    }
  }
}
