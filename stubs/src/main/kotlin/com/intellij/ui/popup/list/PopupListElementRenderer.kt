// Stand-in for the IntelliJ Platform's PopupListElementRenderer (host, not served): renders a popup item as icon and text.
package com.intellij.ui.popup.list

import com.intellij.ui.popup.PopupFactoryImpl
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.UIManager

open class PopupListElementRenderer<T>(protected val listPopup: ListPopupImpl) : ListCellRenderer<T> {
  @JvmField protected val myTextLabel: JLabel = JLabel()
  private val panel = JPanel(BorderLayout()).apply {
    add(myTextLabel, BorderLayout.CENTER)
    isOpaque = true
  }

  /**
   * Only the icon and text are shown; the platform's renderer also shows each action's shortcut
   * and a submenu arrow.
   */
  override fun getListCellRendererComponent(list: JList<out T>?, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    val item = value as? PopupFactoryImpl.ActionItem
    myTextLabel.text = item?.text ?: value?.toString() ?: ""
    myTextLabel.icon = getItemIcon(value, isSelected)
    myTextLabel.iconTextGap = 6
    customizeComponent(list, value, isSelected)
    val selected = isSelected && listPopup.isSelectable(value)
    panel.background = if (selected) list?.selectionBackground else list?.background
    myTextLabel.foreground = if (selected) list?.selectionForeground else list?.foreground
    val separatorColor = UIManager.getColor("Separator.foreground") ?: java.awt.Color.GRAY
    panel.border = BorderFactory.createCompoundBorder(
      if (item?.separatorAbove == true) BorderFactory.createMatteBorder(1, 0, 0, 0, separatorColor) else null,
      BorderFactory.createEmptyBorder(3, 8, 3, 8),
    )
    return panel
  }

  /** Sets up the text label for [value]: items that cannot be chosen look disabled. */
  protected open fun customizeComponent(list: JList<out T>?, value: T?, isSelected: Boolean) {
    myTextLabel.isEnabled = listPopup.isSelectable(value)
  }

  protected open fun getItemIcon(value: T?, isSelected: Boolean): Icon? = (value as? PopupFactoryImpl.ActionItem)?.icon
}
