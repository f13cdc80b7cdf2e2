package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.State
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import java.nio.file.Path

/**
 * Represents an image attachment. The [path] is the local path to the image file, if any, and [painter] is a
 * [LoadablePainter] state that wraps the image contents.
 */
sealed interface ImageAttachment : TypedAttachment {

  val painter: State<LoadablePainter>

  /** The file system path to the file being attached. */
  val path: Path?

  object SupportedImageTypes {

    // Keep in step with extensionsByMimeType. Each extension here must appear in the list for its
    // type there.
    private val mimeTypesByExtension = mapOf(
      "jpg" to MimeType.JPEG,
      "jpeg" to MimeType.JPEG,
      "png" to MimeType.PNG,
    )

    private val extensionsByMimeType = mapOf(
      MimeType.JPEG to listOf("jpg", "jpeg"),
      MimeType.PNG to listOf("png")
    )

    val extensions: Set<String> = mimeTypesByExtension.keys
    val mimeTypes: Set<MimeType> = extensionsByMimeType.keys

    // The type is passed through base before lookup, so only its base form has to match.
    fun isSupportedImageMimeType(mimeType: MimeType): Boolean = base(mimeType) in mimeTypes
    fun extensionsForMimeTypeOrNull(mimeType: MimeType): List<String>? = extensionsByMimeType[base(mimeType)]

    // Lowercases and drops one leading dot, so ".JPG" and "jpg" both give JPEG. Map keys must
    // therefore stay lowercase and dotless.
    fun mimeTypeForExtensionOrNull(extension: String): MimeType? = mimeTypesByExtension[extension.lowercase().removePrefix(".")]

    fun isSupportedImageFileExtension(extension: String): Boolean = mimeTypeForExtensionOrNull(extension) != null
  }
}
