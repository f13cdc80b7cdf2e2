// Stand-in for the IntelliJ Platform's ActionManager and ActionToolbar (host, not served): only the members this plug-in and the launcher call.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

/** The registry of actions by id (the launcher registers the plugin.xml actions here). */
open class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  open fun getAction(id: String): AnAction? = actions[id]

  open fun registerAction(actionId: String, action: AnAction) {
    check(actions.putIfAbsent(actionId, action) == null) { "Action id $actionId is already registered" }
  }

  open fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
    ActionToolbarImpl(place, group, horizontal)

  companion object {
    private val fallback by lazy { ActionManager() }

    /** The application service when the host registered one, else one shared instance. */
    @JvmStatic
    fun getInstance(): ActionManager =
      ApplicationManager.getApplication()?.getService(ActionManager::class.java) ?: fallback
  }
}

interface ActionToolbar {
  val component: JComponent
  var targetComponent: JComponent?

  /** Runs every action's update again and shows the result. */
  fun updateActionsAsync()
  fun disableReservePlaceAutoPopupIcon() {}
  fun useNoWrapLayoutPolicy() {}
}
