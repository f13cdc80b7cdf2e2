/*
 * Shrinks the image attachments of a chat query before they are sent. The preparer works on the IO
 * dispatcher and maps each attachment separately, so the result has the input's order and length.
 * It only touches images whose painter has finished loading and whose bytes ImageIO can decode.
 * Each such image that is larger than the limit is redrawn smaller and returned as a new in-memory
 * PNG attachment with the old path.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.Disposable
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap

/** Readies a query's attachments for sending to the model. */
interface QueryAttachmentPreparer : Disposable {
  suspend fun prepareForUpload(attachments: List<Attachment>): List<Attachment>
}

/**
 * Scales loaded images down so that neither side exceeds [maxSide] pixels and re-encodes them as
 * PNG; smaller images and other attachments pass unchanged.
 */
class OptimizingQueryAttachmentPreparer(private val maxSide: Int = 1536) : QueryAttachmentPreparer {
  override suspend fun prepareForUpload(attachments: List<Attachment>): List<Attachment> =
    withContext(Dispatchers.IO) { attachments.map { optimize(it) } }

  private fun optimize(attachment: Attachment): Attachment {
    val image = attachment as? ImageAttachment ?: return attachment
    val loaded = image.painter.value as? LoadablePainter.Loaded ?: return attachment
    val source = ImageIO.read(ByteArrayInputStream(loaded.imageBytes)) ?: return attachment
    // For a 3072×1024 image and the default limit of 1536, scale is 0.5, which gives 1536×512; a
    // scale of 1 or more means the image already fits.
    val scale = maxSide.toDouble() / maxOf(source.width, source.height)
    if (scale >= 1.0) return attachment
    // Truncation can reach zero for very thin images, so each side is kept at one pixel or more.
    val width = (source.width * scale).toInt().coerceAtLeast(1)
    val height = (source.height * scale).toInt().coerceAtLeast(1)
    val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    scaled.createGraphics().apply {
      setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
      drawImage(source, 0, 0, width, height, null)
      dispose()
    }
    val bytes = ByteArrayOutputStream().also { ImageIO.write(scaled, "png", it) }.toByteArray()
    // An empty id is replaced by a random UUID, so the new attachment still has an id.
    return Attachment.InMemoryImage(
      id = attachment.id.ifEmpty { UUID.randomUUID().toString() },
      path = image.path,
      mimeType = MimeType("image/png"),
      painter = mutableStateOf(LoadablePainter.Loaded(BitmapPainter(bytes.decodeToImageBitmap()), bytes)),
    )
  }

  override fun dispose() {}
}
