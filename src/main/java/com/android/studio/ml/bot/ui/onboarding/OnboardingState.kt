package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the user still has to go through a model provider's onboarding. */
interface OnboardingState {
  /** True while the onboarding has to be shown instead of the chat. */
  val shouldShowOnboarding: StateFlow<Boolean>

  /**
   * The onboarding stage. [State.NOT_IMPLEMENTED] (the default) tells callers to go by
   * [shouldShowOnboarding] alone.
   */
  val currentState: StateFlow<State>
    get() = NOT_IMPLEMENTED_STATE

  fun setUserHasCompletedOnboarding()

  fun setUserHasNotCompletedOnboarding()

  /** Forgets what the user agreed to during the onboarding, so that it is shown again. */
  fun clearOnboardingRelatedSettings(project: Project)

  enum class State {
    INITIALIZING,
    NOT_IMPLEMENTED,
    ONBOARDING,
    ONBOARDED,
  }
}

private val NOT_IMPLEMENTED_STATE: StateFlow<OnboardingState.State> =
  MutableStateFlow(OnboardingState.State.NOT_IMPLEMENTED).asStateFlow()
