/*
 * Stands for a model that needs no onboarding. It has zero pages, its state flows are fixed at
 * false and NOT_IMPLEMENTED, and its setters change nothing. Because pageCount is 0, every index
 * is out of range, so any createPage call throws IndexOutOfBoundsException.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The provider of a model that needs no onboarding: no pages, always onboarded. */
object NoOnboardingProvider : OnboardingProvider {
  override val pageCount: Int = 0

  override val onboardingState: OnboardingState =
    object : OnboardingState {
      override val shouldShowOnboarding: StateFlow<Boolean> = MutableStateFlow(false)
      override val currentState: StateFlow<OnboardingState.State> =
        MutableStateFlow(OnboardingState.State.NOT_IMPLEMENTED)

      override fun setUserHasCompletedOnboarding() {}

      override fun setUserHasNotCompletedOnboarding() {}

      override fun clearOnboardingRelatedSettings(project: Project) {}
    }

  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage =
    throw IndexOutOfBoundsException("No onboarding pages (index $index)")
}
