// Stand-in for the sign-in plug-in's feature contract (host, not served): only the members this plug-in uses.
package com.google.gct.login2

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.Icon

/** A feature that needs the user's sign-in: what it asks for and what runs once the user has signed in. */
interface LoginFeature {
  val name: String
  val description: String
  val infoUrl: String?
  val infoUrlDisplayText: String?
  val settingsAction: AnAction?
  val oAuthScopes: List<String>
  val onboardingWizardEntry: OnboardingWizardEntry?
  val onLoginCompleted: LoginLogoutCompletedCallback?

  /** How the feature shows itself in the sign-in wizard. */
  class OnboardingWizardEntry(val icon: Icon, val title: String, val description: String)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<LoginFeature> = ExtensionPointName.create("com.google.gct.login2.loginFeature")
  }
}
