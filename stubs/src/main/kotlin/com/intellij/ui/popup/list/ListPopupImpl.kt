// Stand-in for the IntelliJ Platform's ListPopupImpl (host, not served): a popup showing a list; Enter or a click
// chooses the selected value.
package com.intellij.ui.popup.list

import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.popup.WizardPopup
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

open class ListPopupImpl(parentPopup: WizardPopup?, title: String?, values: List<Any?>) : WizardPopup(parentPopup, title), ListPopup {
  val list: JBList<Any?> = JBList(DefaultListModel<Any?>().apply { values.forEach(::addElement) })

  /** The renderer of the list's cells; subclasses may supply their own. */
  open fun getListElementRenderer(): ListCellRenderer<*> = PopupListElementRenderer<Any?>(this)

  /** Whether [value] can be chosen. */
  open fun isSelectable(value: Any?): Boolean = true

  /** Called when the selection moves to [value]. */
  protected open fun onSelected(value: Any?) {}

  /** Called when [value] is chosen; returning true closes the popup. */
  protected open fun onChosen(value: Any?): Boolean = true

  @Suppress("UNCHECKED_CAST")
  override fun createContent(): JComponent {
    list.cellRenderer = getListElementRenderer() as ListCellRenderer<in Any?>
    if (list.selectedIndex < 0 && list.model.size > 0) list.selectedIndex = 0
    list.addListSelectionListener { if (!it.valueIsAdjusting) onSelected(list.selectedValue) }
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val index = list.locationToIndex(e.point)
        if (index >= 0) choose(list.model.getElementAt(index))
      }
    })
    list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose")
    list.actionMap.put("choose", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) {
        if (list.selectedIndex >= 0) choose(list.selectedValue)
      }
    })
    return JBScrollPane(list)
  }

  override fun getPreferredFocusedComponent(): JComponent = list

  private fun choose(value: Any?) {
    if (!isSelectable(value)) return
    if (onChosen(value)) close(true)
  }
}
