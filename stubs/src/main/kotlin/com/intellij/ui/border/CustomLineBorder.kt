// Stand-in for the IntelliJ Platform's CustomLineBorder (host, not served): lines of given widths on each side.
package com.intellij.ui.border

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.UIManager
import javax.swing.border.Border

open class CustomLineBorder(
  private val color: Color?, private val top: Int, private val left: Int, private val bottom: Int, private val right: Int,
) : Border {
  /**
   * The widths are used as plain pixels here. The platform class scales them to the UI scale
   * first.
   */
  constructor(top: Int, left: Int, bottom: Int, right: Int) : this(null, top, left, bottom, right)

  override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    val g2 = g.create()
    try {
      g2.color = color ?: UIManager.getColor("Component.borderColor") ?: Color.GRAY
      g2.fillRect(x, y, width, top)
      g2.fillRect(x, y + height - bottom, width, bottom)
      g2.fillRect(x, y, left, height)
      g2.fillRect(x + width - right, y, right, height)
    } finally {
      g2.dispose()
    }
  }

  override fun getBorderInsets(c: Component): Insets = Insets(top, left, bottom, right)
  override fun isBorderOpaque(): Boolean = true
}
