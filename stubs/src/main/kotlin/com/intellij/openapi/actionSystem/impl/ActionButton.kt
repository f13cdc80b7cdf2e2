// Stand-in for the IntelliJ Platform's ActionButton (host, not served): only the members this plug-in and the toolbar call.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Component
import java.awt.Dimension
import javax.swing.JButton

/** A button for one action: a click updates the action and, when it stays enabled, performs it. */
open class ActionButton(
  private val anAction: AnAction,
  presentation: Presentation?,
  val place: String,
  minimumSize: Dimension,
) : JButton() {
  val presentation: Presentation = presentation ?: anAction.templatePresentation.clone()
  /** Where the data context comes from; the toolbar sets its target component here. */
  var dataComponent: Component? = null

  init {
    this.minimumSize = minimumSize
    isFocusable = false
    addActionListener {
      val context = dataContext()
      val event = AnActionEvent(context, this.presentation, place)
      anAction.update(event)
      if (this.presentation.isEnabledAndVisible) anAction.actionPerformed(event)
      showPresentation()
    }
    update()
  }

  private fun dataContext(): DataContext = DataManager.getInstance().getDataContext(dataComponent ?: this)

  /** Runs the action's update and shows its presentation. */
  fun update() {
    anAction.update(AnActionEvent(dataContext(), presentation, place))
    showPresentation()
  }

  private fun showPresentation() {
    icon = presentation.icon
    text = if (presentation.icon == null) presentation.text else null
    toolTipText = presentation.text
    isEnabled = presentation.isEnabled
    isVisible = presentation.isVisible
  }
}
