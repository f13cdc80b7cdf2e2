package com.android.studio.ml.templates

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project

class PromptLibraryActionGroup : DefaultActionGroup() {
  /**
   * The cache is rebuilt only when the prompts manager reports a new modification count or the menu is shown in
   * another project.
   */
  private var childActionsCache = emptyArray<AnAction>()
  /**
   * Null means the cache was never built, so the first getChildren call always builds it.
   */
  private var childActionsCacheVersion: Long? = null
  /** The project the cached actions were built for. */
  private var childActionsCacheProject: Project? = null

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun isDumbAware(): Boolean = true

  override fun update(e: AnActionEvent) {
    val project = e.project ?: return
    if (!isAvailable(e, project) || !isAllowed(e, project)) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    val promptsManager = PromptTemplatesManager.getInstance(project)
    // Shown only when hasPrompts(true) reports at least one prompt.
    e.presentation.isEnabledAndVisible = promptsManager.loadState().hasPrompts(true)
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    e ?: return emptyArray()
    val project = e.project ?: return emptyArray()
    val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return emptyArray()
    val studioBot = StudioBot.getInstance()
    // An excluded file or a chat that is not ready gives no children. The cache is left untouched
    // in that case.
    if (
      studioBot.aiExcludeService(project).isFileExcluded(virtualFile) ||
        // Check if we are ready to receive query.
        !studioBot.chat(project).isReadyToReceiveQuery()
    ) {
      return emptyArray()
    }

    val promptsManager = PromptTemplatesManager.getInstance(project)
    val stateModificationCount = promptsManager.getStateModificationCount()
    // While the count and the project are unchanged, the same action instances are returned on every call.
    synchronized(this) {
      if (childActionsCacheVersion != stateModificationCount || childActionsCacheProject != project) {
        childActionsCacheVersion = stateModificationCount
        childActionsCacheProject = project

        val sortedPrompts = promptsManager.loadState().getEffectivePrompts(withDefaults = true)

        childActionsCache = sortedPrompts.map { PromptLibraryAction(it, project) }.toTypedArray()
      }
      return childActionsCache
    }
  }
}
