// Stand-in for the IntelliJ Platform's ImageUtil (host, not served): only the members this plug-in calls.
package com.intellij.util.ui

import java.awt.Image
import java.awt.image.BufferedImage
import javax.swing.ImageIcon

object ImageUtil {
  @JvmStatic fun toBufferedImage(image: Image): BufferedImage {
    if (image is BufferedImage) return image
    val loaded = ImageIcon(image).image
    val result = BufferedImage(loaded.getWidth(null).coerceAtLeast(1), loaded.getHeight(null).coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    result.createGraphics().apply { drawImage(loaded, 0, 0, null); dispose() }
    return result
  }
}
