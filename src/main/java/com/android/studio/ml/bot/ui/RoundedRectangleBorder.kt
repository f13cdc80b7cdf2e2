/*
 * Paints a filled rounded background across the whole border area, plus an optional stroke centred
 * inside the edge. Colours are read from the providers on every paint and in toString, so they can
 * change without rebuilding the border. Subclasses supply fixed insets that do not depend on the
 * stroke thickness.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.util.setupGraphicsForQuality
import com.intellij.ui.scale.JBUIScale
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.geom.RoundRectangle2D
import javax.swing.border.LineBorder

abstract class RoundedRectangleBorder(
  private val insets: Insets,
  private val cornerRadius: Float,
  private val backgroundColorProvider: () -> Color?,
  private val strokeColorProvider: () -> Color? = { null },
  strokeThickness: Int = 0,
) : LineBorder(strokeColorProvider(), strokeThickness, true) {

  // Reads the provider on each call instead of returning the colour LineBorder stored at
  // construction.
  override fun getLineColor() = strokeColorProvider()

  override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    val g2 = g as Graphics2D

    // The colour and stroke are saved here and restored at the end, so later painting on the
    // shared Graphics is unaffected.
    val oldColor = g2.color
    val oldStroke = g2.stroke

    g2.setupGraphicsForQuality()
    // The arc size is the corner diameter, scaled for the screen; for example, radius 8 gives 16
    // at 1x and 32 at 2x.
    val arcSize = JBUIScale.scale(2 * cornerRadius)
    g2.color = backgroundColorProvider()
    val roundedRect =
      RoundRectangle2D.Float(
        x.toFloat(),
        y.toFloat(),
        width.toFloat(),
        height.toFloat(),
        arcSize,
        arcSize,
      )
    g2.fill(roundedRect)

    // The stroke is drawn only when the thickness is positive and the provider returns a colour.
    if (thickness > 0 && lineColor != null) {
      // For example, thickness 2 on a 100×40 area gives a rectangle at (1,1) of 98×38, so the
      // stroke covers exactly 0 to 100.
      val borderRect =
        RoundRectangle2D.Float(
          x + (thickness / 2f), // Offset by half the thickness to center the stroke
          y + (thickness / 2f),
          width - thickness.toFloat(),
          height - thickness.toFloat(),
          arcSize,
          arcSize,
        )
      g2.color = lineColor
      g2.stroke = BasicStroke(thickness.toFloat())
      g2.draw(borderRect)
    }

    g2.color = oldColor
    g2.stroke = oldStroke
  }

  override fun getBorderInsets(c: Component?) = insets

  override fun isBorderOpaque() = true

  override fun toString(): String {
    return "${javaClass.simpleName}(" +
      "insets=$insets, " +
      "cornerRadius=$cornerRadius, " +
      "thickness=$thickness, " +
      "lineColor=$lineColor, " +
      "backgroundColor=${backgroundColorProvider()}" +
      ")"
  }
}
