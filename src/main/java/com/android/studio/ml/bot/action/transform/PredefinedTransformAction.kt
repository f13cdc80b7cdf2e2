/*
 * Runs the shared retryable transform with a fixed instruction. The instruction is applied to the
 * context of the editor's file, and the menu label stays constant whatever the caret is on.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** A transform with a fixed instruction [description] (such as "/fix …") for the code at the caret, shown as [text]. */
class PredefinedTransformAction(
  private val description: String,
  private val text: String,
  dispatcher: CoroutineDispatcher = Dispatchers.Default,
  botDiffLauncher: BotDiffLauncher = BotDiffLauncher(),
) : RetryableTransformAction(dispatcher, botDiffLauncher) {
  /**
   * The label does not depend on the event, unlike the document action, which names the element at
   * the caret.
   */
  override fun getText(e: AnActionEvent): String = text

  /**
   * The action needs the custom transformation feature.
   */
  override val requiredFeatures: Set<TransformService.Feature> = setOf(TransformService.Feature.CUSTOM_TRANSFORMATION)

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project or an editor, the action does nothing.
    val project = e.project ?: return
    val editor = e.getEditor() ?: return
    // The request carries the instruction and one context, that of the editor's file.
    doTransformAndShowResults(e, editor, TransformRequest.CustomTransform(description, listOf(editor.fileContext())), project)
  }
}
