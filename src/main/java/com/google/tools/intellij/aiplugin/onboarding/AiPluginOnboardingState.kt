/*
 * Derives the plugin's onboarding state from four reactive inputs (authentication, experiment
 * flags, selected cloud project and user tier) and publishes it as a StateFlow. The init block
 * combines those inputs, runs calculateCurrentState on each emission, and pushes the result
 * through the public setters so that completion tracking runs with the state change. A second
 * pipeline watches the published state together with flag updates to notify settings listeners and
 * to clear or rerun health checks. getStatusBarDescription walks the same decision order to
 * produce a reason string for the status bar, or null when nothing is blocking.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.google.api.services.cloudcode_pa.v1internal.model.Flag
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.AiPluginOnboardingSessionTracking
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Service
class AiPluginOnboardingState(private val coroutineScope: CoroutineScope) : OnboardingState {

  private val logger = Logger.getInstance(AiPluginOnboardingState::class.java)

  @Deprecated("Use currentState for determining whether to show onboarding or not.")
  override val shouldShowOnboarding: MutableStateFlow<Boolean> = MutableStateFlow(false)

  /**
   * Stays INITIALIZING until the first combined computation. As a StateFlow it ignores a
   * re-emission of an equal value, so collectors only see actual changes.
   */
  private val _currentState =
    MutableStateFlow<OnboardingState.State>(OnboardingState.State.INITIALIZING)
  override val currentState: StateFlow<OnboardingState.State> = _currentState.asStateFlow()

  /**
   * The last GCP project seen while the user was onboarded.
   */
  private val previousGcpProject = AtomicReference<String?>(null)

  /**
   * combine reruns the whole calculation whenever any of the four inputs emits, using the latest
   * value of the other three.
   */
  init {
    val userTierStateFlow = UserTierService.getInstance().currentState

    // Determine the onboarding state on login state/feature flag/project/user tier changes.
    combine(
      Authenticator.current().authenticationState,
      ExperimentationCacheService.getInstance().currentFlags,
      service<CaicProjectService>().caicProjectId,
      userTierStateFlow
    ) { authState, flags, currentProject, userTierState ->
      when (
        calculateCurrentState(
          authState = authState,
          flags = flags,
          currentProject = currentProject,
          userTierState = userTierState
        )
      ) {
        // There is no setter for INITIALIZING, so it is written directly.
        OnboardingState.State.INITIALIZING -> _currentState.tryEmit(OnboardingState.State.INITIALIZING)
        // Routing through the setters means the tracking in setUserHasCompletedOnboarding runs on
        // every recomputation that yields ONBOARDED, not only when the state first changes.
        OnboardingState.State.ONBOARDING -> setUserHasNotCompletedOnboarding()
        OnboardingState.State.ONBOARDED -> setUserHasCompletedOnboarding()
        // calculateCurrentState never returns this value; the branch exists so the when covers
        // every state.
        OnboardingState.State.NOT_IMPLEMENTED -> {
          // No-op.
        }
      }
    }.launchIn(coroutineScope)

    // Trigger health checks on onboarding state/feature flag changes.
    currentState
      .combine(
        service<ExperimentationFlagsService>()
          .flagsUpdates
      ) { state: OnboardingState.State, _ ->
        service<HealthChecker>().let {
          // Notify settings listeners when flags or onboarding state changes.
          StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
          // Flag updates retrigger this block even when the state is unchanged, so an onboarded
          // user gets a fresh background health check on each flag update. INITIALIZING and
          // NOT_IMPLEMENTED leave existing results untouched.
          when (state) {
            OnboardingState.State.ONBOARDING -> it.clearResults()
            OnboardingState.State.ONBOARDED -> it.healthCheckInBackground()
            else -> {}
          }
        }
      }
      .launchIn(coroutineScope)

    // Logs out the current state in real time.
    currentState.onEach { logger.info("Onboarding state: $it") }.launchIn(coroutineScope)
  }

  @VisibleForTesting
  fun calculateCurrentState(
    authState: Authenticator.AuthState,
    flags: List<Flag>,
    currentProject: String?,
    userTierState: UserTierService.State
  ): OnboardingState.State {
    // Checks run in a fixed order: login, then flag resolution, then tier and project. Example:
    // logged in, flags present, tier-aware onboarding on and tier Ready gives ONBOARDING when the
    // project is blank and ONBOARDED when it is "p1".
    if (!authState.hasLoggedIn) {
      return OnboardingState.State.ONBOARDING
    }

    // An empty flag list is treated as not yet fetched, not as "no flags".
    if (flags.isEmpty()) {
      // We don't know if we should onboard or not at this point. Flag resolution is needed first.
      return OnboardingState.State.INITIALIZING
    }

    // Every branch of this when returns, so the project bookkeeping below is reached only when
    // tier-aware onboarding is off.
    if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
      return when (userTierState) {
        is UserTierService.State.Unknown -> OnboardingState.State.INITIALIZING
        is UserTierService.State.LoadCodeAssistCall -> OnboardingState.State.ONBOARDING
        is UserTierService.State.UserInput -> OnboardingState.State.ONBOARDING
        is UserTierService.State.OnboardingCall -> OnboardingState.State.ONBOARDING
        is UserTierService.State.Ready -> if (currentProject.isNullOrBlank()) {
          OnboardingState.State.ONBOARDING
        } else OnboardingState.State.ONBOARDED

        is UserTierService.State.Error -> OnboardingState.State.ONBOARDING
      }
    } else {
      // if caic project is not set, we're in onboarding state
      if (currentProject.isNullOrBlank()) {
        return OnboardingState.State.ONBOARDING
      }
    }

    // Make sure the previous GCP project is up-to-date.
    previousGcpProject.set(currentProject)

    return OnboardingState.State.ONBOARDED
  }

  override fun clearOnboardingRelatedSettings(project: Project) {
    // Not implemented for the AI plugin.
  }

  /**
   * The state is emitted before tracking, so collectors see ONBOARDED even if a tracking call
   * throws.
   */
  override fun setUserHasCompletedOnboarding() {
    _currentState.tryEmit(OnboardingState.State.ONBOARDED)
    logger.info("Onboarding marked as completed")

    // Tracking runs only under tier-aware onboarding. It reads the current tier id, records the
    // onboarding end, and then calls prepareForNewOnboarding.
    if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
      val userTierId = service<UserTierService>().getCurrentUserTierId()
      service<UsageTrackerService>().trackOnboardingEnd(userTierId = userTierId)
      service<AiPluginOnboardingSessionTracking>().prepareForNewOnboarding()
    }
  }

  override fun setUserHasNotCompletedOnboarding() {
    _currentState.tryEmit(OnboardingState.State.ONBOARDING)

    logger.info("Onboarding completion has been reset")
  }

  /**
   * Defaults read the current value of each source, so callers can pass nothing and tests can pass
   * explicit inputs. It returns a message key's text for the first blocking condition, or null
   * when onboarding is complete.
   */
  fun getStatusBarDescription(
    authState: Authenticator.AuthState = Authenticator.current().authenticationState.value,
    flags: List<Flag> = ExperimentationCacheService.getInstance().currentFlags.value,
    currentProject: String? = service<CaicProjectService>().caicProjectId.value,
    userTierState: UserTierService.State = UserTierService.getInstance().currentState.value
  ): String? {
    if (!authState.hasLoggedIn) {
      return SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.loggedOut")
    }

    if (flags.isEmpty()) {
      return SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.flagsNotUpdated")
    }

    if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
      // LoadCodeAssistCall is reported as tier-unknown here, while calculateCurrentState maps it
      // to ONBOARDING. Only Ready falls through to the project check.
      when (userTierState) {
        is UserTierService.State.Ready -> {
          // Continue on to project check.
        }
        is UserTierService.State.LoadCodeAssistCall ->
          return SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.userTierStateUnknown")
        is UserTierService.State.Unknown ->
          return SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.userTierStateUnknown")
        is UserTierService.State.UserInput ->
          return SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.userTierStateOnboarding")
        is UserTierService.State.OnboardingCall ->
          return SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.userTierStateOnboarding")
        is UserTierService.State.Error ->
          return SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.userTierStateError")
      }
    }

    // Reached when the tier is Ready or when tier-aware onboarding is off, in which case the tier
    // state is ignored.
    if (currentProject.isNullOrBlank()) {
      return SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.gcpProjectNotSelected")
    }

    return null
  }

  companion object {
    /**
     * Returns the registered service instance, which is created with its coroutine scope by the
     * platform.
     */
    fun getInstance(): AiPluginOnboardingState {
      return service<AiPluginOnboardingState>()
    }
  }
}
