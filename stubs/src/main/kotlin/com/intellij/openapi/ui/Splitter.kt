// Stand-in for the IntelliJ Platform's Splitter (host, not served): two components split by a draggable divider.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane

/** [vertical] puts the first component above the second; [proportion] is the first component's share. */
open class Splitter(vertical: Boolean = false, private val proportion: Float = 0.5f) : JPanel(BorderLayout()) {
  private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT).apply {
    resizeWeight = proportion.toDouble()
    border = null
  }

  init {
    add(split, BorderLayout.CENTER)
    split.addComponentListener(object : java.awt.event.ComponentAdapter() {
      override fun componentResized(e: java.awt.event.ComponentEvent) {
        split.setDividerLocation(proportion.toDouble())
        split.removeComponentListener(this)
      }
    })
  }

  /** True when the components are one above the other. */
  var orientation: Boolean
    get() = split.orientation == JSplitPane.VERTICAL_SPLIT
    set(vertical) {
      split.orientation = if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT
    }

  fun setFirstComponent(component: JComponent?) = split.setLeftComponent(component)
  fun setSecondComponent(component: JComponent?) = split.setRightComponent(component)
  fun getFirstComponent(): JComponent? = split.leftComponent as JComponent?
  fun getSecondComponent(): JComponent? = split.rightComponent as JComponent?
  fun setDividerWidth(width: Int) {
    split.dividerSize = width
  }
}
