/*
 * Keeps, for each project, one onboarding provider for whichever model provider is active. It
 * rebuilds that provider when the app-level ActiveModelProvider flow emits a different provider
 * instance. The provider flow feeds onboardingState, and that feeds shouldShowOnboarding. Each of
 * these is held eagerly in the given scope, so its value is current even with no collectors.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The onboarding of the active model provider in [project]. A new [OnboardingProvider] is made
 * whenever the active model provider changes.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Service(Service.Level.PROJECT)
class ActiveOnboardingProvider(private val project: Project, scope: CoroutineScope) {
  private val activeModelProvider = service<ActiveModelProvider>()
  /**
   * Remembers which model provider the current onboarding was built from, so a repeated emission
   * of that same instance does not build a new one.
   */
  private var builtFor: ModelProvider = activeModelProvider.modelProvider.value
  private val _onboardingProvider = MutableStateFlow(builtFor.createOnboardingProvider(project))

  val onboardingProvider: StateFlow<OnboardingProvider> = _onboardingProvider.asStateFlow()

  /** The state of the current [onboardingProvider]. */
  val onboardingState: StateFlow<OnboardingState> =
    onboardingProvider
      .map { it.onboardingState }
      .stateIn(scope, SharingStarted.Eagerly, _onboardingProvider.value.onboardingState)

  /** Whether the current onboarding wants to be shown instead of the assistant. */
  val shouldShowOnboarding: StateFlow<Boolean> =
    onboardingState
      .flatMapLatest { it.shouldShowOnboarding }
      .stateIn(scope, SharingStarted.Eagerly, onboardingState.value.shouldShowOnboarding.value)

  init {
    scope.launch {
      // A StateFlow hands its current value to a new collector, and that value is usually the
      // provider already built for. The identity check (!==) skips that value and any repeated
      // one.
      activeModelProvider.modelProvider.collect { modelProvider ->
        if (modelProvider !== builtFor) {
          builtFor = modelProvider
          // Setting this value makes onboardingState emit the new provider's state.
          // shouldShowOnboarding then switches to that state's flow through flatMapLatest.
          _onboardingProvider.value = modelProvider.createOnboardingProvider(project)
        }
      }
    }
  }
}
