/*
 * Collects a free-text comment in an input dialog and logs it as a UserFeedback chat event. The
 * event has empty metadata, a NotSet rating and no tie to any response. Logging runs on the IO
 * dispatcher in the given scope.
 */
package com.android.studio.ml.action

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.MessageFeedbackModel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Asks the user for a comment and reports it, unrated and tied to no response, to the metrics reporter. */
class SubmitFeedbackAction(private val scope: CoroutineScope) : DumbAwareAction("Submit Feedback...") {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val comment = Messages.showInputDialog(e.project, "What would you like to tell us?", "Submit Feedback", null)
    // A cancelled dialog gives null, and blank text is dropped too, so neither logs anything.
    if (comment.isNullOrBlank()) return
    // Only the report leaves the calling thread; the dialog has already closed by this point.
    scope.launch(Dispatchers.IO) {
      MetricsReporter.getInstance()
        .logChatBotEvent(ChatBotEvent.UserFeedback(SmlMetadata(), MessageFeedbackModel.Rating.NotSet, comment = comment))
    }
  }
}
