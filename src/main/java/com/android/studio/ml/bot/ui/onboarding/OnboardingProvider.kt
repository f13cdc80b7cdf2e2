package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import kotlinx.coroutines.flow.StateFlow

/** Describes the pages a model provider shows to onboard the user, and where their answers go. */
interface OnboardingProvider {
  /** Number of pages; 0 means there is nothing to show. */
  val pageCount: Int

  /** Whether the pages can draw themselves with [OnboardingPage.ComposePageContent]. */
  val hasComposeVersion: Boolean
    get() = false

  /** Holds whether the onboarding is done. */
  val onboardingState: OnboardingState

  /** Creates a new page for [index] in `0 until pageCount`. */
  fun createPage(index: Int, project: Project): OnboardingPage

  /** Called when the user clicks Finish on the last page. */
  fun onFinishClick() {
    onboardingState.setUserHasCompletedOnboarding()
  }

  /** One onboarding page, shown in Swing or in Compose. */
  interface OnboardingPage {
    /** Whether the user may go on to the next page. */
    val canNavigateForward: StateFlow<Boolean>

    /** Text for the Next button instead of the default, or null. */
    val nextLabelOverride: String?
      get() = null

    fun createSwingPageComponent(): JComponent

    /** Called when the page is replaced or the onboarding closed. */
    fun onNavigateAway() {}

    @Composable fun ComposePageContent(modifier: Modifier)
  }
}
