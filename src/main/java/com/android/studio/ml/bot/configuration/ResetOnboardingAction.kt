/*
 * Clears the onboarding settings kept by the active onboarding state of the current project. When
 * onboarding is neither due nor under way, the action then marks it as not completed, so it is
 * shown again; without a project the action is disabled.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/** Forgets the onboarding answers of the active model provider, so that its onboarding is shown again. */
class ResetOnboardingAction : DumbAwareAction(
  SmlBundle.message("sml.studiobot.settings.resetOnboarding"),
  SmlBundle.message("sml.studiobot.settings.resetOnboarding.description"),
  null,
) {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Reads the current value of the state held by the project's ActiveOnboardingProvider service.
    val state = project.service<ActiveOnboardingProvider>().onboardingState.value
    state.clearOnboardingRelatedSettings(project)
    // If onboarding is already due or being shown, the state is left as clearing made it.
    if (!state.shouldShowOnboarding.value && state.currentState.value != OnboardingState.State.ONBOARDING) {
      state.setUserHasNotCompletedOnboarding()
    }
  }
}
