// Stand-in for the IntelliJ Platform's SimpleListCellRenderer (host, not served): a label renderer set up per value
// by a customizer.
package com.intellij.ui

import com.intellij.ui.components.JBLabel
import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class SimpleListCellRenderer<T> : JBLabel(), ListCellRenderer<T> {
  fun interface Customizer<T> {
    fun customize(label: JBLabel, value: T, index: Int)
  }

  init {
    isOpaque = true
  }

  abstract fun customize(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(
    list: JList<out T>, value: T, index: Int, selected: Boolean, cellHasFocus: Boolean,
  ): Component {
    text = ""
    icon = null
    // Colours come straight from the list, ignoring cellHasFocus, whereas the platform renderer
    // asks UIUtil for list colours that depend on focus.
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground
    font = list.font
    customize(list, value, index, selected, cellHasFocus)
    return this
  }

  companion object {
    @JvmStatic fun <T> create(customizer: Customizer<in T>): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
      override fun customize(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean) =
        customizer.customize(this, value, index)
    }
  }
}
