package com.android.studio.ml.action

import com.android.studio.ml.Authenticator
import com.google.gct.login2.LoginService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Signs in through the sign-in service; shown while nobody is signed in. */
class LoginToStudioBotAction(private val scope: CoroutineScope) : DumbAwareAction("Sign In...") {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = !Authenticator.current().isLoggedIn
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The Authenticator follows the sign-in service's listeners.
    scope.launch(Dispatchers.IO) { LoginService.logIn() }
  }
}
