// Stand-in for the IntelliJ Platform's SpeedSearchUtil (host, not served): bolds the typed filter in a rendered cell.
package com.intellij.ui.speedSearch

import com.intellij.ui.ColoredListCellRenderer
import javax.swing.JComponent

object SpeedSearchUtil {
  /** Client property under which a list keeps the text its popup's speed search filters by. */
  const val FILTER_PROPERTY: String = "SpeedSearch.filter"

  /**
   * Marks the first match of [component]'s current filter text in [coloredComponent]'s fragments.
   * [mainTextOnly] and [selected] are accepted for the callers' form; every fragment is searched.
   */
  @JvmStatic fun applySpeedSearchHighlighting(
    component: JComponent, coloredComponent: ColoredListCellRenderer<*>, mainTextOnly: Boolean, selected: Boolean,
  ) {
    val filter = component.getClientProperty(FILTER_PROPERTY) as? String
    if (filter.isNullOrEmpty()) return
    val text = coloredComponent.getFragments().joinToString("")
    val start = text.indexOf(filter, ignoreCase = true)
    if (start < 0) return
    val end = start + filter.length
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
    coloredComponent.setRenderedHtml("<html>${esc(text.substring(0, start))}<b>${esc(text.substring(start, end))}</b>${esc(text.substring(end))}</html>")
  }
}
