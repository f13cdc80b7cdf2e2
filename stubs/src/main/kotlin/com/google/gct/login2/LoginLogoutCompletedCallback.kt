// Stand-in for the sign-in plug-in's completion callback (host, not served).
package com.google.gct.login2

/** Called when a sign-in or sign-out has finished (on any thread). */
fun interface LoginLogoutCompletedCallback {
  fun onLoginLogoutCompleted()
}
