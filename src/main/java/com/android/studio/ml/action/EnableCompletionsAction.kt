package com.android.studio.ml.action

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

/**
 * Turns code completion on or off. Available only while the code of [project] may be shared and
 * the user is authorized, as in the settings page.
 */
class EnableCompletionsAction(private val project: Project) : DumbAwareAction("Enable Code Completion") {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val settings = StudioBotAppSettings.getInstance()
    e.presentation.text = if (settings.isCodeCompletionEnabled) "Disable Code Completion" else "Enable Code Completion"
    e.presentation.isEnabled = settings.isContextSharingEnabled(project) && Authenticator.current().isAuthorized
  }

  override fun actionPerformed(e: AnActionEvent) {
    val settings = StudioBotAppSettings.getInstance()
    // The setting notifies its listeners (the status-bar widgets among them).
    settings.isCodeCompletionEnabled = !settings.isCodeCompletionEnabled
  }
}
