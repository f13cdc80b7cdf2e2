// Stand-in for the IntelliJ Platform's BorderLayoutPanel (host, not served): a JPanel with BorderLayout helpers.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel

/**
 * Gaps are used as given, unlike the platform class, which scales hgap and vgap to the screen.
 */
open class BorderLayoutPanel(hgap: Int, vgap: Int) : JPanel(BorderLayout(hgap, vgap)) {
  constructor() : this(0, 0)

  fun addToCenter(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.CENTER) }
  fun addToTop(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.NORTH) }
  fun addToBottom(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.SOUTH) }
  fun addToLeft(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.WEST) }
  fun addToRight(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.EAST) }
}
