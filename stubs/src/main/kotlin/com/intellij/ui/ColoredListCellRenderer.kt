// Stand-in for the IntelliJ Platform's ColoredListCellRenderer (host, not served): a list cell renderer whose subclass
// appends text fragments for each value.
package com.intellij.ui

import java.awt.Component
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.UIManager

abstract class ColoredListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
  private val fragments = mutableListOf<String>()
  private var ipad = Insets(0, 0, 0, 0)

  init {
    isOpaque = true
  }

  fun setIpad(insets: Insets) {
    ipad = insets
  }

  /** The fragments appended for the value being rendered, in order. */
  fun getFragments(): List<String> = fragments.toList()

  fun append(fragment: String) {
    fragments += fragment
    text = fragments.joinToString("")
  }

  /** Replaces the rendered text with [html] (used by speed-search highlighting). */
  fun setRenderedHtml(html: String) {
    text = html
  }

  fun clear() {
    fragments.clear()
    text = ""
  }

  protected abstract fun customizeCellRenderer(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(
    list: JList<out T>, value: T, index: Int, selected: Boolean, cellHasFocus: Boolean,
  ): Component {
    clear()
    icon = null
    border = BorderFactory.createEmptyBorder(ipad.top, ipad.left, ipad.bottom, ipad.right)
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground ?: UIManager.getColor("List.foreground")
    font = list.font
    customizeCellRenderer(list, value, index, selected, cellHasFocus)
    return this
  }
}
