// Stand-in for the sign-in plug-in's login state (host, not served): a local signed-in user, no real credentials.
package com.google.gct.login2

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The signed-in account and the changes to it. The machine's user is signed in from the start and has granted the scopes
 * of the features registered at that time.
 */
object LoginService {
  /** A signed-in account; [oAuthToken] is a local opaque token that no outside service accepts. */
  data class User(val email: String, val oAuthToken: String, val scopes: List<String>)

  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  @Volatile
  var activeUser: User? = localUser()
    private set

  val isLoggedIn: Boolean get() = activeUser != null

  /** Called after every sign-in and sign-out. */
  fun addListener(listener: () -> Unit) {
    listeners += listener
  }

  /** Signs in [email] with the scopes of every registered feature, then runs their [LoginFeature.onLoginCompleted]. */
  fun logIn(email: String = localEmail()) {
    val features = registeredFeatures()
    activeUser = User(email, "local-" + UUID.randomUUID(), features.flatMap { it.oAuthScopes }.distinct())
    listeners.forEach { it() }
    features.forEach { it.onLoginCompleted?.onLoginLogoutCompleted() }
  }

  fun logOut() {
    activeUser = null
    listeners.forEach { it() }
  }

  private fun registeredFeatures(): List<LoginFeature> = runCatching { LoginFeature.EP_NAME.extensionList }.getOrDefault(emptyList())

  private fun localEmail() = System.getProperty("user.name", "user") + "@localhost"

  private fun localUser() = User(localEmail(), "local-" + UUID.randomUUID(), registeredFeatures().flatMap { it.oAuthScopes }.distinct())
}
