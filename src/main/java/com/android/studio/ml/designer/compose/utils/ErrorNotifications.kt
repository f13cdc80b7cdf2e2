package com.android.studio.ml.designer.compose.utils

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/** Shows [message] as an error notification of the assistant; it is only logged when the group is not registered. */
fun showErrorNotification(message: String, project: Project?) {
  val group = NotificationGroup.findRegisteredGroup("Gemini")
  if (group == null) Logger.getInstance("#com.android.studio.ml.designer").warn(message)
  else group.createNotification(message, NotificationType.ERROR).notify(project)
}
