package com.google.tools.intellij.aiplugin.verification

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** Starts watching the sign-in once a project is open, so a lost authorisation asks the user to sign in again. */
class AiPluginStatusVerificationStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) = AiPluginStatusVerificationService.getInstance().startAuthStateListener()
}
