/*
 * Provides the prompt library menu group, with one PromptLibraryAction child for each effective
 * prompt template. update hides the group unless isAvailable and isAllowed both pass and the
 * loaded state has prompts. getChildren returns nothing for an excluded file or a chat that is not
 * ready. Otherwise it returns a cached array, which is rebuilt under a lock when the manager's
 * modification count or the project changes. PromptLibraryAction also uses the top-level isAllowed
 * before it runs.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.action.DefaultCodeSelectionExtractor
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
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
   * Starts as null, so the first getChildren call never matches the count and always builds the
   * cache.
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
    // Even when every gate passes, the group stays hidden if the loaded state reports no prompts.
    e.presentation.isEnabledAndVisible = promptsManager.loadState().hasPrompts(true)
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // A null event or a missing project or file yields an empty menu and leaves the cache
    // unchanged.
    e ?: return emptyArray()
    val project = e.project ?: return emptyArray()
    val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return emptyArray()
    val studioBot = StudioBot.getInstance()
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
      // Children may be requested from background threads, so the comparison and the three field
      // writes happen under one lock. This prevents one caller from seeing a new version with an
      // old array.
      if (childActionsCacheVersion != stateModificationCount || childActionsCacheProject != project) {
        childActionsCacheVersion = stateModificationCount
        childActionsCacheProject = project

        val sortedPrompts = promptsManager.loadState().getEffectivePrompts(withDefaults = true)

        // Each action keeps this project, so a change of project must rebuild the cache.
        childActionsCache = sortedPrompts.map { PromptLibraryAction(it, project) }.toTypedArray()
      }
      return childActionsCache
    }
  }
}

/**
 * Requires the service to be available, the prompt library flag to be on and a virtual file in the
 * event. A missing file makes the labelled block return false, and the project must also allow
 * context and the file must not be excluded.
 */
fun isAllowed(e: AnActionEvent, project: Project): Boolean {
  return (StudioBot.getInstance().isAvailable() &&
    StudioBotFlags.isPromptLibraryEnabled() &&
    run virtualFile@{
      val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return@virtualFile false
      StudioBot.getInstance().isContextAllowed(project) &&
        !StudioBot.getInstance().aiExcludeService(project).isFileExcluded(virtualFile)
    })
}

/**
 * Requires an editor, a virtual file and a resolvable MIME type; a missing one ends the labelled
 * block with false.
 */
fun isAvailable(e: AnActionEvent, project: Project): Boolean =
  StudioBot.getInstance().isAvailable() &&
    StudioBotFlags.isPromptLibraryEnabled() &&
    run editor@{
      val editor = e.getData(CommonDataKeys.EDITOR) ?: return@editor false
      val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return@editor false

      val mimeType = MimeType.forVirtualFile(project, virtualFile) ?: return@editor false
      val extractor = CodeSelectionExtractor.getInstance(mimeType)
      val selectedText = CodeSelectionUtils.getSelectedTextOrNull(editor)

      // Only when the MIME type maps to a DefaultCodeSelectionExtractor is a text selection
      // required. Any other extractor makes the group available even with nothing selected.
      if (extractor is DefaultCodeSelectionExtractor && selectedText == null) {
        return@editor false
      }

      true
    }
