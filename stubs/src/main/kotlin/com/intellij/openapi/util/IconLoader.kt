// Stand-in for the IntelliJ Platform's IconLoader (host, not served): only the members this plug-in calls.
// The plug-in's svg files are plain placeholders: one is drawn as a solid shape in the colour of its first fill attribute,
// with the word of its text element on it when it has one (the icon of a button that shows no text).
package com.intellij.openapi.util

import com.intellij.ui.icons.RgbImageFilterSupplier
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.awt.image.FilteredImageSource
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.Icon

object IconLoader {
  private val FALLBACK_COLOR = Color(0x80, 0x80, 0x80)

  /** The icon at resource [path] of [aClass]'s loader; a missing resource gives a small grey square. */
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon {
    val url = aClass.getResource(if (path.startsWith("/")) path else "/$path")
      ?: return ShapeIcon(16, 16, FALLBACK_COLOR, oval = false)
    if (path.endsWith(".svg")) {
      val text = url.readText()
      fun attr(name: String) = Regex("""\b$name\s*=\s*"([^"]*)"""").find(text)?.groupValues?.get(1)
      val width = attr("width")?.toFloatOrNull()?.toInt() ?: 16
      val height = attr("height")?.toFloatOrNull()?.toInt() ?: 16
      val color = attr("fill")?.let { runCatching { Color.decode(it) }.getOrNull() } ?: FALLBACK_COLOR
      Regex("<text\\b[^>]*>([^<]+)</text>").find(text)?.let { return WordIcon(it.groupValues[1].trim(), height, color) }
      return ShapeIcon(width, height, color, oval = Regex("<(circle|ellipse)\\b").containsMatchIn(text))
    }
    val image = ImageIO.read(url) ?: return ShapeIcon(16, 16, FALLBACK_COLOR, oval = false)
    return ImageIconAdapter(image)
  }

  /** [icon] passed through the filter [filterSupplier] gives at painting time. */
  @JvmStatic
  fun filterIcon(icon: Icon, filterSupplier: RgbImageFilterSupplier): Icon = object : ScalableIcon {
    override fun getIconWidth(): Int = icon.iconWidth
    override fun getIconHeight(): Int = icon.iconHeight
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val filter = filterSupplier.getFilter()
      if (filter == null || iconWidth <= 0 || iconHeight <= 0) return icon.paintIcon(c, g, x, y)
      val image = BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB)
      val ig = image.createGraphics()
      try { icon.paintIcon(c, ig, 0, 0) } finally { ig.dispose() }
      val filtered = Toolkit.getDefaultToolkit().createImage(FilteredImageSource(image.source, filter))
      g.drawImage(filtered, x, y, c)
    }
  }

  private class ShapeIcon(private val width: Int, private val height: Int, private val color: Color, private val oval: Boolean) : ScalableIcon {
    override fun getIconWidth(): Int = width
    override fun getIconHeight(): Int = height
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as java.awt.Graphics2D
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = color
        if (oval) g2.fillOval(x, y, width, height) else g2.fillRect(x, y, width, height)
      } finally {
        g2.dispose()
      }
    }
  }

  private class ImageIconAdapter(private val image: BufferedImage) : ScalableIcon {
    override fun getIconWidth(): Int = image.width
    override fun getIconHeight(): Int = image.height
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) { g.drawImage(image, x, y, c) }
  }
}

/**
 * The placeholder of a button's icon: one solid rounded rectangle in [color] with [word] on it in black or white, whichever
 * reads better; on a button it is grey while the button is disabled and darker while it is selected or pressed.
 */
internal class WordIcon(private val word: String, private val height: Int, private val color: Color) : ScalableIcon {
  private val font = Font(Font.DIALOG, Font.BOLD, (height * 0.7f).toInt().coerceAtLeast(8))
  private val width = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font).stringWidth(word) + height / 2

  override fun getIconWidth(): Int = width
  override fun getIconHeight(): Int = height
  override fun scale(scaleFactor: Float): Icon = WordIcon(word, (height * scaleFactor).toInt().coerceAtLeast(1), color)

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val button = c as? AbstractButton
    val fill = when {
      button != null && !button.isEnabled -> Color(0xD0, 0xD0, 0xD0)
      button != null && (button.isSelected || button.model.isPressed) -> color.darker().darker()
      else -> color
    }
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      g2.color = fill
      g2.fillRoundRect(x, y, width, height, height / 2, height / 2)
      g2.color = if (0.299 * fill.red + 0.587 * fill.green + 0.114 * fill.blue > 150) Color.BLACK else Color.WHITE
      g2.font = font
      val metrics = g2.fontMetrics
      g2.drawString(word, x + (width - metrics.stringWidth(word)) / 2, y + (height - metrics.height) / 2 + metrics.ascent)
    } finally {
      g2.dispose()
    }
  }
}
