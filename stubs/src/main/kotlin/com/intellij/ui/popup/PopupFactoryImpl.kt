// Stand-in for the IntelliJ Platform's PopupFactoryImpl (host, not served): the popup factory, and the popup listing an
// action group whose chosen item performs its action.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DecorativeElement
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.popup.list.ListPopupImpl
import javax.swing.Icon

open class PopupFactoryImpl : JBPopupFactory() {
  /** One row of an action popup: the action with its updated presentation. */
  class ActionItem internal constructor(val action: AnAction, val presentation: Presentation, val separatorAbove: Boolean) {
    val text: String get() = presentation.text ?: ""
    val icon: Icon? get() = presentation.icon
    val isEnabled: Boolean get() = presentation.isEnabled
    override fun toString(): String = text
  }

  open class ActionGroupPopup(
    parentPopup: WizardPopup?, title: String?, actionGroup: ActionGroup, private val dataContext: DataContext,
    private val actionPlace: String, presentationFactory: PresentationFactory, options: ActionPopupOptions,
    private val disposeCallback: Runnable?,
  ) : ListPopupImpl(parentPopup, title, items(actionGroup, dataContext, actionPlace, presentationFactory, options)) {

    init {
      val rows = options.maxRowCount
      if (rows > 0) list.visibleRowCount = rows
      options.preselectCondition?.let { condition ->
        val index = (0 until list.model.size).firstOrNull { condition.test((list.model.getElementAt(it) as ActionItem).action) }
        if (index != null) list.selectedIndex = index
      }
    }

    override fun isSelectable(value: Any?): Boolean =
      value is ActionItem && value.isEnabled && value.action !is DecorativeElement

    override fun onChosen(value: Any?): Boolean {
      val item = value as ActionItem
      // The action runs here, before the popup closes, whereas the platform runs a chosen action
      // only after the popup has closed.
      item.action.actionPerformed(AnActionEvent.createFromDataContext(actionPlace, item.presentation, dataContext))
      return true
    }

    override fun dispose() {
      super.dispose()
      disposeCallback?.run()
    }

    private companion object {
      fun items(
        group: ActionGroup, context: DataContext, place: String, factory: PresentationFactory, options: ActionPopupOptions,
      ): List<ActionItem> {
        val result = mutableListOf<ActionItem>()
        var separator = false
        // Child groups appear as single rows, unlike the platform, which inlines plain groups and
        // opens popup groups as submenus.
        for (action in group.getChildren(null)) {
          if (action is Separator) {
            separator = result.isNotEmpty()
            continue
          }
          val presentation = factory.getPresentation(action)
          action.update(AnActionEvent.createFromDataContext(place, presentation, context))
          if (!presentation.isVisible || (!presentation.isEnabled && !options.showDisabledActions)) continue
          result += ActionItem(action, presentation, separator)
          separator = false
        }
        return result
      }
    }
  }
}
