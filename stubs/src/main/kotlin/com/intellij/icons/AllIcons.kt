// Stand-in for the IntelliJ Platform's AllIcons (host, not served): the host icons this plug-in uses, each a plain
// placeholder drawn in code as one solid shape in its own colour; those of buttons that show no text carry a word.
package com.intellij.icons

import com.intellij.openapi.util.ScalableIcon
import com.intellij.openapi.util.WordIcon
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Polygon
import java.awt.RenderingHints
import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val Close: Icon = WordIcon("Close", 16, Color(0x6C707E))
    @JvmField val QuickfixOffBulb: Icon = ShapeIcon(ShapeIcon.Shape.CIRCLE, Color(0xF2C55C))
  }

  object General {
    @JvmField val Add: Icon = WordIcon("Add", 16, Color(0x59A869))
    @JvmField val Remove: Icon = WordIcon("Remove", 16, Color(0xDB5860))
    @JvmField val ChevronDown: Icon = ShapeIcon(ShapeIcon.Shape.TRIANGLE_DOWN, Color(0x6E6E6E))
    @JvmField val ChevronUp: Icon = ShapeIcon(ShapeIcon.Shape.TRIANGLE_UP, Color(0x4D4D4D))
    @JvmField val Information: Icon = ShapeIcon(ShapeIcon.Shape.CIRCLE, Color(0x3574F0))
  }

  object Vcs {
    @JvmField val History: Icon = WordIcon("History", 16, Color(0x9F6ED8))
  }
}

/** A placeholder icon: one solid [shape] in [color], [size] pixels square. */
internal class ShapeIcon(private val shape: Shape, private val color: Color, private val size: Int = 16) : ScalableIcon {
  enum class Shape { CIRCLE, TRIANGLE_UP, TRIANGLE_DOWN }

  override fun getIconWidth(): Int = size
  override fun getIconHeight(): Int = size

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.color = color
      g2.translate(x, y)
      val s = size
      val m = s / 8
      when (shape) {
        Shape.CIRCLE -> g2.fillOval(m, m, s - 2 * m, s - 2 * m)
        Shape.TRIANGLE_UP -> g2.fillPolygon(Polygon(intArrayOf(m, s - m, s / 2), intArrayOf(s - 3 * m, s - 3 * m, 3 * m), 3))
        Shape.TRIANGLE_DOWN -> g2.fillPolygon(Polygon(intArrayOf(m, s - m, s / 2), intArrayOf(3 * m, 3 * m, s - 3 * m), 3))
      }
    } finally {
      g2.dispose()
    }
  }

  /** The same shape drawn afresh at [scaleFactor] times the size. */
  override fun scale(scaleFactor: Float): Icon = ShapeIcon(shape, color, (size * scaleFactor).toInt().coerceAtLeast(1))
}
