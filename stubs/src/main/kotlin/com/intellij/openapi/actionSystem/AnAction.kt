// Stand-in for the IntelliJ Platform's AnAction (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.PossiblyDumbAware
import com.intellij.openapi.util.Disposer
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.JComponent

abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
  PossiblyDumbAware {
  val templatePresentation: Presentation = Presentation(text).also { it.description = description; it.icon = icon }
  val templateText: String? get() = templatePresentation.text

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun isDumbAware(): Boolean = this is com.intellij.openapi.project.DumbAware

  /** Binds the shortcuts to [component]: a key press updates the action and, when enabled, performs it. */
  @JvmOverloads
  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?, parentDisposable: Disposable? = null) {
    if (component == null) return
    val actionKey = "AnAction@" + System.identityHashCode(this)
    val strokes = shortcutSet.shortcuts.filterIsInstance<KeyboardShortcut>().map { it.firstKeyStroke }
    // Ahead of the component's own key bindings (as the IDE's shortcuts are) and for its descendants.
    val inputMaps = listOf(JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).map(component::getInputMap)
    strokes.forEach { stroke -> inputMaps.forEach { it.put(stroke, actionKey) } }
    component.actionMap.put(actionKey, object : AbstractAction() {
      override fun actionPerformed(event: ActionEvent) {
        performWithUpdate(this@AnAction, "keyboard", DataManager.getInstance().getDataContext(component))
      }
    })
    if (parentDisposable != null) {
      Disposer.register(parentDisposable) {
        strokes.forEach { stroke -> inputMaps.forEach { it.remove(stroke) } }
        component.actionMap.remove(actionKey)
      }
    }
  }

  override fun toString(): String = templateText ?: javaClass.name

  companion object {
    /** Runs [action]'s update on a fresh event and performs it when it stays enabled and visible. */
    internal fun performWithUpdate(action: AnAction, place: String, dataContext: DataContext, presentation: Presentation = action.templatePresentation.clone()): Boolean {
      val event = AnActionEvent(dataContext, presentation, place)
      action.update(event)
      if (!presentation.isEnabledAndVisible) return false
      action.actionPerformed(event)
      return true
    }
  }
}

/** The thread an action's update runs on. */
enum class ActionUpdateThread { BGT, EDT }
