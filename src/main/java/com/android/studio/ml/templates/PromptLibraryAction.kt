/*
 * Turns one prompt template into an editor action that shows the template's name. On invocation it
 * applies the shared isAllowed gate and collects the project, editor, file and exclusion flag into
 * a PromptBuildingContext. It then either sends a fully built prompt to the chat or stages a query
 * there without sending it, and finally logs a prompt library metric tagged with the file's MIME
 * type.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.PromptLibraryEvent
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project

class PromptLibraryAction(private val promptTemplate: PromptTemplate, private val project: Project) : AnAction() {

  /**
   * update only sets the presentation text, so it can run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.text = promptTemplate.name
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The event's project is used for all work here, not the project passed to the constructor.
    val actionProject = e.project ?: return
    if (!isAllowed(e, actionProject)) return

    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val fileExcluded = StudioBot.getInstance().aiExcludeService(actionProject).isFileExcluded(virtualFile)
    val promptBuildingContext =
      PromptBuildingContext(project = actionProject, editor = editor, virtualFile = virtualFile, fileExcluded = fileExcluded)

    if (promptTemplate.executeImmediately) {
      // A null prompt returns before anything is sent, so no metric is logged either.
      val prompt = PromptTemplateMacros.buildPrompt(promptTemplate, promptBuildingContext) ?: return
      StudioBot.getInstance().chat(actionProject).sendChatQuery(prompt, ChatBotEvent.EntryPoint.OTHER)
    } else {
      val query = PromptTemplateMacros.buildQuery(promptTemplate, promptBuildingContext)
      // A blank query is not staged, but execution still continues to log the metric.
      if (query.isNotBlank()) {
        StudioBot.getInstance().chat(actionProject).stageChatQuery(query, ChatBotEvent.EntryPoint.OTHER)
      }
    }
    val language = MimeType.forVirtualFile(actionProject, virtualFile)
    MetricsReporter.getInstance().logPromptLibraryEvent(PromptLibraryEvent.PromptLibraryInvoke(language))
  }
}
