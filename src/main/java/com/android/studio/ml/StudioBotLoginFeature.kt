/*
 * Registers a login feature that requests the aida OAuth scope and supplies an onboarding wizard
 * entry, then opens the StudioBot tool window once login completes. The completion callback queues
 * its work with invokeLater. findBotWindow then takes the project from guessCurrentProject and
 * looks the tool window up by id in that project. If no focused window, project or matching window
 * is found, the callback returns without showing anything.
 */
package com.android.studio.ml

import com.google.gct.login2.LoginFeature
import com.google.gct.login2.LoginLogoutCompletedCallback
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.openapi.wm.ex.WindowManagerEx
import icons.SmlIcons

class StudioBotLoginFeature : LoginFeature {
  override val name = "Gemini"

  override val description = "Submit data to Google for AI-based developer assistance."

  override val infoUrl: String? = null

  override val infoUrlDisplayText: String? = null

  override val settingsAction: AnAction? = null

  /**
   * The single OAuth scope requested when the user logs in for this feature.
   */
  override val oAuthScopes = listOf("https://www.googleapis.com/auth/aida")

  override val onboardingWizardEntry =
    OnboardingWizardEntry(
      SmlIcons.Logo,
      "<b>Gemini in Android Studio:</b> Enable AI-based developer assistance",
      """
      Gemini in Android Studio is your coding companion for Android development.
       It's powered by artificial intelligence and can understand natural language.
        It helps you be more productive by answering your Android development queries.
         Gemini can help Android developers generate code, find relevant resources,
          learn best practices, and save time.""".trimIndent(),
    )

  override val onLoginCompleted = LoginLogoutCompletedCallback {
    ApplicationManager.getApplication().invokeLater {
      val botWindow = findBotWindow() ?: return@invokeLater

      // UI operations have to run on the UI thread
      botWindow.show()
    }
  }
}

private fun guessCurrentProject(): Project? {
  // Take the project from the data context of the most recently focused window.
  val window =
    WindowManagerEx.getInstanceEx().getMostRecentFocusedWindow() ?: return null
  // The focused window's data context supplies the project, so the result follows whichever window
  // last had focus and is null when that context carries no project.
  val context = DataManager.getInstance().getDataContext(window)

  return CommonDataKeys.PROJECT.getData(context)
}

private fun findBotWindow(): ToolWindowEx? {
  val project = guessCurrentProject() ?: return null

  val toolWindow =
    ToolWindowManagerEx.getInstanceEx(project).getToolWindow("StudioBot")
      ?: return null

  // A tool window that is not a ToolWindowEx yields null, so the caller skips showing it.
  return toolWindow as? ToolWindowEx
}
