package com.google.tools.intellij.aiplugin.action

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import javax.swing.JOptionPane

/** Lets the user choose the cloud project that the back end's requests use; the choice is stored in settings. */
class SelectGcpProjectAction : AnAction(SmlIjBundle.message("aiplugin.onboarding.gcpProject.select")) {
  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { selectGcpProject(it) }
  }

  companion object {
    /** Asks for the project id in a modal dialog and stores it before returning; cancelling keeps the current one. */
    @JvmStatic fun selectGcpProject(project: Project) {
      val settings = AiPluginSettingsProvider.getInstance()
      val chosen = JOptionPane.showInputDialog(
        null, SmlIjBundle.message("aiplugin.onboarding.gcpProject.select.dialog.message"),
        SmlIjBundle.message("aiplugin.onboarding.gcpProject.select.dialog.title"), JOptionPane.QUESTION_MESSAGE, null, null,
        settings.getCaicProjectIdStoredInSettings().orEmpty(),
      ) as String? ?: return
      if (chosen.isNotBlank()) settings.updateCaicProjectId(chosen.trim())
    }
  }
}
