// Stand-in for the IntelliJ Platform's toolbar (host, not served): a panel of action buttons.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

class ActionToolbarImpl(private val place: String, private val group: ActionGroup, private val horizontal: Boolean) : ActionToolbar {
  override val component: JPanel =
    JPanel(if (horizontal) FlowLayout(FlowLayout.LEFT, 2, 0) else GridLayout(0, 1, 0, 2))
  override var targetComponent: JComponent? = null
    set(value) { field = value; rebuild() }

  init { rebuild() }

  /**
   * Rebuilds all buttons later on the EDT, whatever each action's update thread; the platform's
   * toolbar updates presentations on the thread each action asks for.
   */
  override fun updateActionsAsync() {
    SwingUtilities.invokeLater { rebuild() }
  }

  private fun rebuild() {
    component.removeAll()
    val event = AnActionEvent(DataManager.getInstance().getDataContext(targetComponent ?: component), Presentation(), place)
    for (child in group.getChildren(event)) {
      if (child is Separator) {
        component.add(JSeparator(if (horizontal) SwingConstants.VERTICAL else SwingConstants.HORIZONTAL))
        continue
      }
      val button = ActionButton(child, null, place, Dimension(22, 22))
      button.dataComponent = targetComponent
      button.update()
      component.add(button)
    }
    component.revalidate()
    component.repaint()
  }
}
