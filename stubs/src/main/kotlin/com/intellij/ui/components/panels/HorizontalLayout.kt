// Stand-in for the IntelliJ Platform's HorizontalLayout (host, not served): children side by side with a gap, vertically centred.
package com.intellij.ui.components.panels

import com.intellij.util.ui.AbstractLayoutManager
import java.awt.Container
import java.awt.Dimension

class HorizontalLayout(private val gap: Int) : AbstractLayoutManager() {
  override fun preferredLayoutSize(parent: Container): Dimension {
    val visible = parent.components.filter { it.isVisible }
    val insets = parent.insets
    val width = visible.sumOf { it.preferredSize.width } + gap * (visible.size - 1).coerceAtLeast(0)
    val height = visible.maxOfOrNull { it.preferredSize.height } ?: 0
    return Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
  }

  /**
   * Constraints are ignored and every child goes left to right, unlike the platform's layout with
   * its LEFT, CENTER and RIGHT groups.
   */
  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    val height = parent.height - insets.top - insets.bottom
    var x = insets.left
    for (c in parent.components.filter { it.isVisible }) {
      val size = c.preferredSize
      val h = size.height.coerceAtMost(height)
      c.setBounds(x, insets.top + (height - h) / 2, size.width, h)
      x += size.width + gap
    }
  }
}
