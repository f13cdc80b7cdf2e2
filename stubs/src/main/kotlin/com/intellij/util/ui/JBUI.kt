// Stand-in for the IntelliJ Platform's JBUI (host, not served): only the members this plug-in calls; no HiDPI scaling.
package com.intellij.util.ui

import com.intellij.ui.JBColor
import com.intellij.ui.border.CustomLineBorder
import java.awt.Color
import java.awt.Insets
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder

object JBUI {
  /**
   * Returns its argument as is, where the platform multiplies it by the UI scale factor.
   */
  @JvmStatic fun scale(i: Int): Int = i
  @JvmStatic fun scale(f: Float): Float = f
  @JvmStatic fun size(width: Int, height: Int): JBDimension = JBDimension(width, height)
  @JvmStatic fun insets(all: Int): JBInsets = JBInsets(all, all, all, all)
  @JvmStatic fun insets(topBottom: Int, leftRight: Int): JBInsets = JBInsets(topBottom, leftRight, topBottom, leftRight)
  @JvmStatic fun insets(top: Int, left: Int, bottom: Int, right: Int): JBInsets = JBInsets(top, left, bottom, right)

  /** The theme's insets under [key], else [default]. */
  @JvmStatic fun insets(key: String, default: JBInsets): JBInsets =
    UIManager.getInsets(key)?.let { JBInsets.create(it) } ?: default

  @JvmStatic fun getInt(key: String, default: Int): Int = when (val v = UIManager.get(key)) {
    is Number -> v.toInt()
    is String -> v.toIntOrNull() ?: default
    else -> default
  }

  @JvmStatic fun getFloat(key: String, default: Float): Float = when (val v = UIManager.get(key)) {
    is Number -> v.toFloat()
    is String -> v.toFloatOrNull() ?: default
    else -> default
  }

  /**
   * Gives plain EmptyBorder widths exactly as passed, where the platform's empty borders are
   * JBEmptyBorder scaled to the UI.
   */
  object Borders {
    @JvmStatic fun empty(): EmptyBorder = EmptyBorder(0, 0, 0, 0)
    @JvmStatic fun empty(all: Int): EmptyBorder = EmptyBorder(all, all, all, all)
    @JvmStatic fun empty(topBottom: Int, leftRight: Int): EmptyBorder = EmptyBorder(topBottom, leftRight, topBottom, leftRight)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): EmptyBorder = EmptyBorder(top, left, bottom, right)
    @JvmStatic fun empty(insets: Insets): EmptyBorder = EmptyBorder(insets.top, insets.left, insets.bottom, insets.right)
    @JvmStatic fun emptyBottom(bottom: Int): EmptyBorder = EmptyBorder(0, 0, bottom, 0)
    @JvmStatic fun compound(outside: Border?, inside: Border?): CompoundBorder = CompoundBorder(outside, inside)
    @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): CustomLineBorder =
      CustomLineBorder(color, top, left, bottom, right)
  }

  object CurrentTheme {
    object Label {
      @JvmStatic fun foreground(): Color = JBColor.foreground()
    }
  }
}
