// Stand-in for the IntelliJ Platform's ScrollPaneFactory (host, not served): only createScrollPane.
package com.intellij.ui

import com.intellij.ui.components.JBScrollPane
import java.awt.Component
import javax.swing.JScrollPane

object ScrollPaneFactory {
  @JvmStatic fun createScrollPane(view: Component?): JScrollPane = JBScrollPane(view)
}
