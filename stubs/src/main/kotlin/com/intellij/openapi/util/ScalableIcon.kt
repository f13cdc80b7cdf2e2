// Stand-in for the IntelliJ Platform's ScalableIcon (cut down in the kotlin-compiler jar): adds scale(Float).
package com.intellij.openapi.util

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

interface ScalableIcon : Icon {
  /** This icon drawn [scaleFactor] times as large. */
  fun scale(scaleFactor: Float): Icon = ScaledIcon(this, scaleFactor)
}

private class ScaledIcon(private val base: ScalableIcon, private val factor: Float) : ScalableIcon {
  override fun getIconWidth(): Int = Math.round(base.iconWidth * factor)
  override fun getIconHeight(): Int = Math.round(base.iconHeight * factor)
  override fun scale(scaleFactor: Float): Icon = base.scale(factor * scaleFactor)
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as Graphics2D
    try {
      g2.translate(x, y)
      g2.scale(factor.toDouble(), factor.toDouble())
      base.paintIcon(c, g2, 0, 0)
    } finally {
      g2.dispose()
    }
  }
}
