package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.utils.showErrorNotification
import com.intellij.openapi.project.Project

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream

import javax.imageio.ImageIO

/**
 * Show an error balloon in the IDE for a failed transform request.
 */
internal fun showTransformRequestErrorNotification(project: Project?, exception: Throwable?) {
  val errorMessage = buildString {
    append(StudioGeminiBundle.message("designer.circle.to.fix.balloon.error.body"))
    // A null exception or null message leaves only the bundle text; otherwise the message follows
    // after one space.
    exception?.message?.let { append(" $it") }
  }
  showErrorNotification(errorMessage, project)
}

/**
 * Encodes the image as PNG.
 */
internal fun BufferedImage.getImageBytes(): ByteArray {
  val thumbnailByteArray = ByteArrayOutputStream(DEFAULT_BUFFER_SIZE)
  // If no writer accepts this image as PNG, write returns false and the result is empty.
  ImageIO.write(this, "png", thumbnailByteArray)
  return thumbnailByteArray.toByteArray()
}
