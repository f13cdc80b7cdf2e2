/*
 * When a project opens, shows an information notice from the plugin's analytics group, with a
 * localised title and text, if the metrics provider reports a test environment override.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class TestModeNotificationStartupActivity :ProjectActivity {
  override suspend fun execute(project: Project) {
    // The check runs on every project open, so each opened project gets its own notice while the
    // override holds.
    if(MetricsEnvironmentProvider.instance.hasTestMetricsEnvironmentOverride()) {
      NotificationGroupManager.getInstance().getNotificationGroup("com.google.tools.intellij.aiplugin.analytics")
        .createNotification(
          SmlIjBundle.message("test.mode.metrics.environment.notification.title"),
          SmlIjBundle.message("test.mode.metrics.environment.notification.contents"),
          NotificationType.INFORMATION
        )
        .notify(project)
    }
  }
}
