// Stand-in for the IntelliJ Platform's JBTextArea (host, not served): a JTextArea that paints its empty text while empty.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil
import java.awt.Graphics
import javax.swing.JTextArea

open class JBTextArea(rows: Int, columns: Int) : JTextArea(rows, columns) {
  constructor() : this(0, 0)

  val emptyText: StatusText = StatusText(this)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (document.length == 0 && emptyText.text.isNotEmpty()) {
      val g2 = g.create()
      try {
        g2.color = UIUtil.getLabelInfoForeground()
        g2.font = font
        g2.drawString(emptyText.text, insets.left, insets.top + g2.fontMetrics.ascent)
      } finally {
        g2.dispose()
      }
    }
  }
}
