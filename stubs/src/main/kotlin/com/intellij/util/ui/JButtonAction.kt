// Stand-in for the IntelliJ Platform's JButtonAction (host, not served): an action shown as a push button.
package com.intellij.util.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.ide.DataManager
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent

abstract class JButtonAction(text: String?, description: String?, icon: Icon?) : AnAction(text, description, icon) {
  /** The button this action is shown as; subclasses may style their own. */
  protected open fun createButton(): JButton = JButton()

  /** A button showing [presentation] that performs this action when pressed. */
  fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val button = createButton()
    button.text = presentation.text
    button.icon = presentation.icon
    button.toolTipText = presentation.description
    button.isEnabled = presentation.isEnabled
    button.addActionListener {
      val event = AnActionEvent.createFromDataContext(place, presentation, DataManager.getInstance().getDataContext(button))
      update(event)
      if (presentation.isEnabled) actionPerformed(event)
    }
    return button
  }
}
