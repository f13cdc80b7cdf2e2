/*
 * Keeps login prompts in step with the authenticator. Once startAuthStateListener is called, each
 * emitted authentication state that lacks authorization raises a login notification. The
 * collection is launched in the injected scope, so it runs until that scope is cancelled.
 * verifyLoginAndProjectState is a one-shot check that needs both authorization and a stored
 * project id.
 */
package com.google.tools.intellij.aiplugin.verification

import com.android.studio.ml.Authenticator
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service
class AiPluginStatusVerificationService(private val scope: CoroutineScope) {
  private val authenticator = Authenticator.current()
  private val logger = Logger.getInstance(AiPluginStatusVerificationService::class.java)

  companion object {
    fun getInstance(): AiPluginStatusVerificationService = service()
  }

  fun startAuthStateListener() {
    logger.debug("Initialized authstate listener via AiPluginStatusVerificationService")
    // onEach sits upstream of flowOn, so each state is handled on the EDT.
    authenticator.authenticationState
    .onEach { newState ->
      verifyLoginStateAndNotify(newState)
    }
    .flowOn(Dispatchers.EDT)
    .launchIn(scope)
  }

  fun verifyLoginStateAndNotify(authstate: Authenticator.AuthState){
    
    if (!authstate.hasAuthorized) {
      AiPluginNotificationService.getInstance().notifyLogin()
    }
  }

  fun verifyLoginAndProjectState(): Boolean{
    // An unauthorized user gets false without the project service being looked up.
    if(authenticator.isAuthorized){
      return service<CaicProjectService>().caicProjectId.value != null
    }

    return false
  }

}
