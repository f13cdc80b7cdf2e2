package com.google.tools.intellij.aiplugin.oauth

import com.google.api.client.http.HttpExecuteInterceptor
import com.google.api.client.http.HttpRequest
import com.google.gct.login2.LoginService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The signed-in account of the sign-in plug-in and the credentials the back-end requests carry. */
@Service
class AiPluginLoginService {
  companion object {
    @JvmStatic fun getInstance(): AiPluginLoginService = service()
  }

  val email: String? get() = LoginService.activeUser?.email

  fun isLoggedIn(): Boolean = LoginService.isLoggedIn

  /** Credentials for one request: the account's bearer token, whatever it holds at the time of sending. */
  fun createCredentials(): HttpExecuteInterceptor = Credentials()

  private class Credentials : HttpExecuteInterceptor {
    override fun intercept(request: HttpRequest) {
      val user = LoginService.activeUser ?: return
      request.headers.authorization = "Bearer ${user.oAuthToken}"
    }
  }
}
