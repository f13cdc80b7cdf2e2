// Stand-in for the IntelliJ Platform's JBScrollPane (host, not served): a JScrollPane with the members this plug-in calls.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

open class JBScrollPane(view: Component?, vsbPolicy: Int, hsbPolicy: Int) : JScrollPane(view, vsbPolicy, hsbPolicy) {
  constructor(view: Component?) :
    this(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
  constructor() : this(null)

  init {
    setupCorners()
  }

  /** Called once from the constructor; subclasses may restyle the corners. */
  protected open fun setupCorners() {
    border = null
  }

  companion object {
    /** Client property key: a scroll bar marked with it is not counted in the pane's insets. */
    const val IGNORE_SCROLLBAR_IN_INSETS: String = "IGNORE_SCROLLBAR_IN_INSETS"
  }
}
