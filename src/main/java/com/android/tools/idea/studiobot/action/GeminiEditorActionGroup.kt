package com.android.tools.idea.studiobot.action

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup

/** The editor's group of AI actions (transforms and the like); shown only where they can work. */
class GeminiEditorActionGroup : DefaultActionGroup() {
  companion object {
    /** True in an editor of a project while the assistant is available. */
    @JvmStatic
    fun isEditorActionGroupVisible(e: AnActionEvent): Boolean =
      e.project != null &&
        e.getData(CommonDataKeys.EDITOR) != null &&
        StudioBot.getInstance().isAvailable()
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isEditorActionGroupVisible(e)
  }
}
