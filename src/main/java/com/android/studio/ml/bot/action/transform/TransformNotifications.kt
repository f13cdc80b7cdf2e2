package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.SmlBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

/** Tells the user that the transform [title] ended as the bundle text [messageKey] says, offering to [onRetry]. */
fun notifyTransformInfo(project: Project, title: String?, messageKey: String, onRetry: () -> Unit) =
  notifyTransform(project, title, SmlBundle.message(messageKey), NotificationType.INFORMATION, onRetry)

/** Tells the user that the transform [title] failed with [t] (the bundle text [messageKey] and the error's message). */
fun notifyTransformError(project: Project, title: String?, messageKey: String, t: Throwable, onRetry: () -> Unit) =
  notifyTransform(project, title, SmlBundle.message(messageKey) + (t.message?.let { " $it" } ?: ""), NotificationType.ERROR, onRetry)

private fun notifyTransform(project: Project, title: String?, content: String, type: NotificationType, onRetry: () -> Unit) {
  val group = NotificationGroup.findRegisteredGroup("Gemini")
  if (group == null) {
    Logger.getInstance(RetryableTransformAction::class.java).warn("${title.orEmpty()}: $content")
    return
  }
  val notification: Notification = group.createNotification(title.orEmpty(), content, type)
  notification.addAction(object : DumbAwareAction(SmlBundle.message("sml.studiobot.transform.retry")) {
    override fun actionPerformed(e: AnActionEvent) {
      notification.expire()
      onRetry()
    }
  })
  notification.notify(project)
}
