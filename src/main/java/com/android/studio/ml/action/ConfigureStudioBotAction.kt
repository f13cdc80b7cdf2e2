/*
 * Opens the project's settings dialog at the page registered under MAIN_CONFIGURABLE_ID. The
 * action has no update logic of its own.
 */
package com.android.studio.ml.action

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

/** Opens the assistant's main settings page. */
class ConfigureStudioBotAction(private val project: Project) : DumbAwareAction("Settings...") {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, MAIN_CONFIGURABLE_ID)
  }

  companion object {
    /**
     * Must equal the settings page's registered id, since showSettingsDialog looks the page up by
     * it.
     */
    const val MAIN_CONFIGURABLE_ID = "com.android.studio.ml.bot.mainConfigurable"
  }
}
