package com.android.studio.ml

import com.google.gct.login2.LoginService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.awt.Image
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's sign-in as the assistant sees it. It follows the sign-in plug-in's account: logged in once
 * an account is signed in, authorized once that account granted the assistant's scopes. The sign-in
 * service may also report changes with [update].
 */
@Service(Service.Level.APP)
class Authenticator {
  companion object {
    @JvmStatic fun current(): Authenticator = service<Authenticator>()
  }

  /** The signed-in user: a display [name] (may be an e-mail address) and a picture. */
  data class ProfileInfo(val name: String?, val profilePicture: Image? = null)

  /**
   * The sign-in steps: logged out, logging in, logged in, and authorized (the user also granted
   * the assistant access).
   */
  sealed class AuthState {
    object LoggedOut : AuthState()

    object LoggingIn : AuthState()

    data class LoggedIn(val profileInfo: ProfileInfo) : AuthState()

    data class Authorized(val profileInfo: ProfileInfo) : AuthState()

    val hasLoggedIn: Boolean
      get() = this is LoggedIn || this is Authorized

    val hasAuthorized: Boolean
      get() = this is Authorized

    /** The signed-in user; throws [IllegalStateException] when nobody is signed in. */
    fun requireProfileInfo(): ProfileInfo =
      when (this) {
        is LoggedIn -> profileInfo
        is Authorized -> profileInfo
        else -> throw IllegalStateException("No user is logged in ($this)")
      }
  }

  private val _authenticationState = MutableStateFlow<AuthState>(AuthState.LoggedOut)

  val authenticationState: StateFlow<AuthState> = _authenticationState.asStateFlow()

  /** The access token of the signed-in user, or null when there is none. */
  @Volatile
  var oauthToken: String? = null
    private set

  @Volatile private var studioClient = false

  val isLoggedIn: Boolean
    get() = authenticationState.value.hasLoggedIn

  val isAuthorized: Boolean
    get() = authenticationState.value.hasAuthorized

  /** Function form of [isAuthorized]. */
  @JvmName("isAuthorizedNow")
  fun isAuthorized(): Boolean = isAuthorized

  /** Whether the sign-in was made for the IDE edition that the model service knows as its own client. */
  fun clientIsStudio(): Boolean = studioClient

  init {
    LoginService.addListener(::followLoginService)
    followLoginService()
  }

  private fun followLoginService() {
    val user = LoginService.activeUser
    val profile = ProfileInfo(user?.email)
    val state =
      when {
        user == null -> AuthState.LoggedOut
        user.scopes.containsAll(StudioBotLoginFeature().oAuthScopes) -> AuthState.Authorized(profile)
        else -> AuthState.LoggedIn(profile)
      }
    update(state, user?.oAuthToken)
  }

  /** Called by the sign-in service when the sign-in changes. */
  fun update(state: AuthState, oauthToken: String? = null, clientIsStudio: Boolean = false) {
    this.oauthToken = if (state.hasLoggedIn) oauthToken else null
    studioClient = clientIsStudio
    _authenticationState.value = state
  }
}
