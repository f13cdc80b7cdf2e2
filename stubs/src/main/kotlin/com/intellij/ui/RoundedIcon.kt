// Stand-in for the IntelliJ Platform's RoundedIcon (host, not served): paints an icon clipped to a rounded rectangle.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.Icon

/** [arcRatio] is the corner arc as a share of the smaller side: 1.0 gives a circle for a square icon. */
class RoundedIcon(private val icon: Icon, private val arcRatio: Double) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      val arc = minOf(iconWidth, iconHeight) * arcRatio
      g2.clip(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), iconWidth.toDouble(), iconHeight.toDouble(), arc, arc))
      icon.paintIcon(c, g2, x, y)
    } finally {
      g2.dispose()
    }
  }

  override fun getIconWidth(): Int = icon.iconWidth
  override fun getIconHeight(): Int = icon.iconHeight
}
