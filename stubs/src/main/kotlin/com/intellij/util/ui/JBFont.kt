// Stand-in for the IntelliJ Platform's JBFont (host, not served): fonts derived from the look and feel's label font.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager

open class JBFont private constructor(font: Font) : Font(font) {
  fun asBold(): JBFont = JBFont(deriveFont(BOLD))
  fun asPlain(): JBFont = JBFont(deriveFont(PLAIN))

  companion object {
    @JvmStatic fun label(): JBFont = JBFont(UIManager.getFont("Label.font") ?: Font(Font.DIALOG, PLAIN, 13))
    @JvmStatic fun small(): JBFont = label().let { JBFont(it.deriveFont(it.size2D - 2f)) }
  }
}
