package com.google.tools.intellij.aiplugin.notification

import com.android.studio.ml.ModelError
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.util.getCurrentProject
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Tells the user about back-end errors and lost sign-in, as notifications of group [GROUP_ID]. */
@Service
class AiPluginNotificationService {
  companion object {
    const val GROUP_ID = "com.google.tools.intellij.aiplugin.notification"

    @JvmStatic fun getInstance(): AiPluginNotificationService = service()

    // Named apart on the JVM: the getter would clash with getInstance().
    @get:JvmName("instance") val instance: AiPluginNotificationService get() = getInstance()
  }

  /** An error of an editor request (completion, transform); shown once until a different error comes. */
  @Volatile private var lastEditorError: ModelError? = null

  fun notifyErrorInEditorBanner(error: ModelError) {
    if (error == lastEditorError) return
    lastEditorError = error
    notifyError(error)
  }

  fun notifyError(error: ModelError) {
    val type = if (error.severity == ModelError.Severity.Error) NotificationType.ERROR else NotificationType.WARNING
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
      .createNotification(error.title, error.message, type).notify(getCurrentProject())
  }

  fun notifyLogin() {
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
      .createNotification(SmlIjBundle.message("aiplugin.notification.login.title"), SmlIjBundle.message("aiplugin.notification.login.text"), NotificationType.WARNING)
      .notify(getCurrentProject())
  }
}
