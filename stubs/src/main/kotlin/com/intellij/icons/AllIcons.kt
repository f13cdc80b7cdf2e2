// Stand-in for the IntelliJ Platform's AllIcons (host, not served): the host icons this plug-in uses, each a plain
// placeholder drawn in code as one solid shape in its own colour.
package com.intellij.icons

import com.intellij.openapi.util.ScalableIcon
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Polygon
import java.awt.RenderingHints
import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val Close: Icon = ShapeIcon(ShapeIcon.Shape.CROSS, Color(0x8C8C8C))
    @JvmField val QuickfixOffBulb: Icon = ShapeIcon(ShapeIcon.Shape.CIRCLE, Color(0xF2C55C))
  }

  object General {
    @JvmField val Add: Icon = ShapeIcon(ShapeIcon.Shape.PLUS, Color(0x59A869))
    @JvmField val Remove: Icon = ShapeIcon(ShapeIcon.Shape.BAR, Color(0xDB5860))
    @JvmField val ChevronDown: Icon = ShapeIcon(ShapeIcon.Shape.TRIANGLE_DOWN, Color(0x6E6E6E))
    @JvmField val ChevronUp: Icon = ShapeIcon(ShapeIcon.Shape.TRIANGLE_UP, Color(0x4D4D4D))
    @JvmField val Information: Icon = ShapeIcon(ShapeIcon.Shape.CIRCLE, Color(0x3574F0))
  }

  object Vcs {
    @JvmField val History: Icon = ShapeIcon(ShapeIcon.Shape.SQUARE, Color(0x9F6ED8))
  }
}

/** A placeholder icon: one solid [shape] in [color], [size] pixels square. */
internal class ShapeIcon(private val shape: Shape, private val color: Color, private val size: Int = 16) : ScalableIcon {
  enum class Shape { CIRCLE, SQUARE, CROSS, PLUS, BAR, TRIANGLE_UP, TRIANGLE_DOWN }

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
      val t = (s / 5).coerceAtLeast(1)
      when (shape) {
        Shape.CIRCLE -> g2.fillOval(m, m, s - 2 * m, s - 2 * m)
        Shape.SQUARE -> g2.fillRect(m, m, s - 2 * m, s - 2 * m)
        Shape.BAR -> g2.fillRect(m, (s - t) / 2, s - 2 * m, t)
        Shape.PLUS -> { g2.fillRect(m, (s - t) / 2, s - 2 * m, t); g2.fillRect((s - t) / 2, m, t, s - 2 * m) }
        Shape.CROSS -> {
          g2.rotate(Math.PI / 4, s / 2.0, s / 2.0)
          g2.fillRect(m, (s - t) / 2, s - 2 * m, t); g2.fillRect((s - t) / 2, m, t, s - 2 * m)
        }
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
