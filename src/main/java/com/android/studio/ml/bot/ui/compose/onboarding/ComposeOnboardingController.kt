package com.android.studio.ml.bot.ui.compose.onboarding

import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.intellij.openapi.Disposable
import kotlinx.coroutines.flow.StateFlow

/** Drives the onboarding pages of the Compose tool window (a project service). */
interface ComposeOnboardingController : Disposable {
  val state: StateFlow<ComposeOnboardingControllerImpl.ComposeOnboardingState>

  /** Next page; past the last one the onboarding is completed. */
  fun goForward()

  fun goBack()

  fun resetToStart()

  /** Resets what the user entered on the pages that keep state ([StatefulOnboardingPage]). */
  fun resetComposePages()
}

/** A page that keeps what the user entered and can forget it. */
interface StatefulOnboardingPage : OnboardingProvider.OnboardingPage {
  fun reset()
}
