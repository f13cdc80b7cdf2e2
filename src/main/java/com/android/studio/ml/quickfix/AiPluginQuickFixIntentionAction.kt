/*
 * Offers an editor intention that runs a predefined transform whose description is "/fix "
 * followed by the problem description given at construction. It is available only when the context
 * is allowed, transforms are enabled and the editor is not managed by an EditorTextField. Invoking
 * it builds an action event from the project and editor, then drives a new transform action
 * through update and actionPerformed.
 */
package com.android.studio.ml.quickfix

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.transform.PredefinedTransformAction
import com.android.studio.ml.bot.commands.BotCommands
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorTextField

/**
 * An [IntentionAction] that executes a "/fix" transform to fix errors, warnings, and other
 * problems.
 */
class AiPluginQuickFixIntentionAction(val description: String) : IntentionAction {
  override fun getText(): String = SmlBundle.message("sml.aiplugin.fix.error.editor.action.text")

  override fun getFamilyName(): String = text

  override fun isAvailable(project: Project, editor: Editor, file: PsiFile): Boolean =
    StudioBot.getInstance().isContextAllowed(project) &&
    StudioBotFlags.areTransformsEnabled() &&
    !EditorTextField.managesEditor(editor)

  override fun invoke(project: Project, editor: Editor, file: PsiFile) {
    val event = createEvent(project, editor)
    // The action is invoked by hand, so update runs on the same event before actionPerformed, the
    // order the platform follows for actions.
    PredefinedTransformAction(
        description = "/fix $description",
        text = text,
      )
      .also { it.update(event) }
      .actionPerformed(event)
  }

  /**
   * False keeps invoke outside a write action, so any edits must take their own write access.
   */
  override fun startInWriteAction(): Boolean = false

  /**
   * The event gets place "unknown" and no presentation; the editor is passed as a FileEditor only
   * when it implements that interface, otherwise null.
   */
  private fun createEvent(project: Project, editor: Editor): AnActionEvent =
    AnActionEvent.createFromDataContext(
      "unknown",
      null,
      BotCommands.createDataContext(project, editor, editor as? FileEditor),
    )
}
