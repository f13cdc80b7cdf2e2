/*
 * Runs tier onboarding as a state machine held in one StateFlow that advances itself. A combine
 * over four inputs feeds computeNewState and writes the result back: the current state, the
 * authentication state, the free-tier flag and the project chosen in settings. Each new state
 * therefore triggers the next step, and the loop stops once a step returns an equal state. The
 * network steps call LoadCodeAssist to learn the current and allowed tiers, then OnboardUser to
 * enroll, with a client health check awaited for projects the user does not define. Outside writes
 * (refresh, the privacy dismiss action, a test hook) join the same loop by changing the state.
 */
package com.google.tools.intellij.aiplugin.tier

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.action.ShowPrivacyOptOutAction
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.api.services.cloudcode_pa.v1internal.model.UserTier
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Stopwatch
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.experimentation.valueUpdates
import com.google.tools.intellij.aiplugin.feedback.AiPluginBackendLogger
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.onboarding.HealthChecker
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

/**
 * Service that tracks the user's tier by calling LoadCodeAssist and onboards the user to a tier
 * using OnboardUser.
 *
 * The onboarding flow is represented as a state machine, described in [State].
 * Tier-aware onboarding is only enabled when [FeatureFlagsService.enableFreeTier] is on.
 */
@Service
class UserTierService(private val coroutineScope: CoroutineScope) {
  companion object {
    fun getInstance(): UserTierService = service<UserTierService>()
  }

  /**
   * Each value is both the visible status and the next step. LoadCodeAssistCall and OnboardingCall
   * are replaced by the result of a network call. Unknown moves on at once when the user is logged
   * in and tiers are enabled. UserInput, Ready and Error wait for an input flow to change or for a
   * caller to set a new state.
   */
  sealed class State {
    /**
     * Tiers not loaded yet, tiers disabled, or not logged in.
     */
    data object Unknown : State()

    /**
     * Loading user's current tier.
     */
    data object LoadCodeAssistCall : State()

    /**
     * Needs user input to proceed with onboarding.
     */
    data class UserInput(val currentUserTier: UserTier?, val allowedTiers: List<UserTier>) : State()

    /**
     * Needs to call OnboardUser API to enroll user in a new tier.
     */
    data class OnboardingCall(val tierToOnboard: UserTier) : State()

    /**
     * User is on the right tier, AI Companion project is set up and ready.
     */
    data class Ready(
      val currentUserTier: UserTier,
      val cloudAiCompanionProjectId: String,
      val privacyNotice: ModelIssue.PrivacyNotice?,
    ) : State()

    /**
     * An error has occurred.
     */
    data class Error(val error: Exception) : State()
  }

  /**
   * This is the only mutable state. It is written by the combine loop, the dismiss action,
   * refreshUserTiersInBackground and the test hook, and every write re-enters the combine below.
   */
  private val _currentState = MutableStateFlow<State>(State.Unknown)
  val currentState = _currentState.asStateFlow()

  private val backendLogger = AiPluginBackendLogger.INSTANCE
  private val ijLogger = Logger.getInstance(UserTierService::class.java)

  private val privacyBannerText =
    SmlIjBundle.message("aiplugin.freetier.privacy.banner.html")

  /**
   * Persists the dismissal, then drops the notice only from a Ready state and leaves any other
   * state untouched. The resulting Ready is recomputed, but it stays as it is unless its project
   * no longer matches settings.
   */
  @VisibleForTesting
  val dismissPrivacyNoticeAction: AnAction =
    object : AnAction("Dismiss") {
      override fun actionPerformed(e: AnActionEvent) {
        AiPluginSettingsProvider.getInstance().updatePrivacyBannerDismissed(true)
        _currentState.update {
          if (it is State.Ready) it.copy(privacyNotice = null) else it
        }
      }
    }

  init {
    val authenticationState = Authenticator.current().authenticationState
    val enableFreeTierFlow = valueUpdates(service<ExperimentationFlagsService>(), FeatureFlagsService.enableFreeTier)
    // Because currentState is one of the combined inputs, writing the computed state back re-runs
    // this block with it. An example chain is Unknown, then LoadCodeAssistCall, then
    // OnboardingCall, then Ready. A change to auth, the flag or the settings project re-evaluates
    // the current state.
    combine(
      currentState,
      authenticationState,
      enableFreeTierFlow,
      service<AiPluginSettingsProvider>().caicProjectSettingState,
    ) { state, authState, isEnableFreeTier, projectIdInSettings ->
      val newState = computeNewState(state, authState, isEnableFreeTier, projectIdInSettings)
      // StateFlow ignores a value equal to the current one, so the loop ends when computeNewState
      // returns the same state through its else branch.
      _currentState.value = newState
    }.launchIn(coroutineScope)

    // Logs each distinct state once, since StateFlow does not repeat equal values.
    currentState.onEach { state ->
      ijLogger.info("Entered state ${state::class.simpleName}")
    }.launchIn(coroutineScope)
  }

  /**
   * Requests that the tier state should be refreshed.
   */
  fun refreshUserTiersInBackground() {
    ijLogger.info("Onboarding restart requested.")
    // If the state is already LoadCodeAssistCall, the equal value is not emitted again, so no
    // second load starts.
    _currentState.value = State.LoadCodeAssistCall
  }

  @VisibleForTesting
  suspend fun computeNewState(
    state: State,
    authState: Authenticator.AuthState,
    tierAwareOnboardingEnabled: Boolean,
    projectIdInSettings: String?,
  ): State {
    // Any exception from the network calls or the checks below becomes Error. Error then stays in
    // place through the else branch until a refresh, a logout or a flag change.
    try {
      return when {
        // Auth and the flag are tested before the state, so they override any state. For example,
        // logging out while Ready resets to Unknown.
        !authState.hasLoggedIn -> State.Unknown.also {
          ijLogger.info("Not logged in.")
        }

        !tierAwareOnboardingEnabled -> State.Unknown.also {
          ijLogger.info("Tiers disabled.")
        }

        state is State.Unknown -> State.LoadCodeAssistCall.also {
          ijLogger.info("Starting onboarding.")
        }

        state is State.LoadCodeAssistCall -> {
          ijLogger.info("Loading tiers.")
          startOnboardingFlow(projectIdInSettings)
        }

        // Example: a default tier with a user-defined project and no project in settings first
        // yields UserInput. When the user saves "p1", the settings flow emits, input is no longer
        // needed, and the state becomes OnboardingCall. The condition also guarantees that the
        // checkNotNull below has a tier.
        state is State.UserInput && !isUserInputNeeded(state.currentUserTier, state.allowedTiers, projectIdInSettings) -> {
          val tierToOnboard = checkNotNull(defaultTierToOnboard(state.currentUserTier, state.allowedTiers))
          ijLogger.info("All user input provided, onboarding to ${tierToOnboard.id}.")
          State.OnboardingCall(tierToOnboard)
        }

        state is State.OnboardingCall -> {
          ijLogger.info("Onboarding to ${state.tierToOnboard.id}")
          onboardToTier(state.tierToOnboard, projectIdInSettings)
        }

        // Only user-defined projects follow settings. Ready with "p1" and settings changed to "p2"
        // reloads, while server-assigned projects ignore settings.
        state is State.Ready && state.currentUserTier.userDefinedCloudaicompanionProject == true &&
        state.cloudAiCompanionProjectId != projectIdInSettings ->
          State.LoadCodeAssistCall.also {
            ijLogger.info("Project changed, restarting onboarding.")
          }

        else -> {
          ijLogger.info("Staying in ${state::class.simpleName}")
          state
        }
      }
    } catch (e: Exception) {
      return State.Error(e)
    }
  }

  private suspend fun startOnboardingFlow(projectIdInSettings: String?): State {
    val stopwatch = Stopwatch.createStarted()
    val response = callLoadCodeAssist(projectIdInSettings, stopwatch)
    val currentUserTier = response.currentTier
    val allowedTiers = response.allowedTiers.orEmpty()
    // A blank project id counts as missing, so the user is not treated as set up.
    val projectId = response.cloudaicompanionProject?.takeIf { it.isNotBlank() }

    service<UsageTrackerService>()
      .trackOnboardingLoadCodeAssistant(currentUserTier?.id, stopwatch.elapsed())

    // Ready needs both a current tier and a project. A current tier without a project is onboarded
    // again, either directly or after user input.
    return if (projectId != null && currentUserTier != null) {
      ijLogger.info("Current tier present (${currentUserTier.id}).")
      State.Ready(currentUserTier, projectId, extractPrivacyNoticeAndUpdateSettings(currentUserTier))
    } else if (isUserInputNeeded(currentUserTier, allowedTiers, projectIdInSettings)) {
      ijLogger.info("User input needed.")
      State.UserInput(currentUserTier, allowedTiers)
    } else {
      // This cannot throw, since isUserInputNeeded returns true whenever no tier can be chosen.
      val tierToOnboard = checkNotNull(defaultTierToOnboard(currentUserTier, allowedTiers))
      ijLogger.info("No input needed, entering OnboardingCall state for ${tierToOnboard.id}.")
      State.OnboardingCall(tierToOnboard)
    }
  }

  private fun extractPrivacyNoticeAndUpdateSettings(currentUserTier: UserTier): ModelIssue.PrivacyNotice? {
    val privacyNotice = currentUserTier.privacyNotice
    // Tiers whose notice is absent or has showNotice unset or false produce no banner.
    if (privacyNotice?.showNotice != true) return null
    // Writes false only when the flag is not already true, so an earlier dismissal is kept, and
    // hides the notice, while an unset value becomes false.
    if (AiPluginSettingsProvider.getInstance().privacyBannerDismissed != true) {
      AiPluginSettingsProvider.getInstance().updatePrivacyBannerDismissed(false)
    } else {
      return null
    }
    // The dismiss action serves both as the banner's primary action and as the first entry of its
    // action list.
    return ModelIssue.PrivacyNotice(
      privacyBannerText,
      dismissPrivacyNoticeAction,
      listOf(
        dismissPrivacyNoticeAction,
        ShowPrivacyOptOutAction(coroutineScope, SmlIjBundle.message("aiplugin.freetier.privacy.banner.learnMoreAction.title")),
      ),
    )
  }

  /**
   * Failures are logged and tracked with the elapsed time, then rethrown so that computeNewState
   * records them as Error.
   */
  private suspend fun callLoadCodeAssist(projectIdInSettings: String?, stopwatch: Stopwatch) =
    try {
      service<AiPluginApi>().loadCodeAssist(
        LoadCodeAssistRequest().apply {
          this.cloudaicompanionProject = projectIdInSettings
          this.metadata = PluginInfoUtil.buildClientMetadata()
        }
      )
    } catch (e: Exception) {
      backendLogger.warn("LoadCodeAssist Failed", e)
      service<UsageTrackerService>()
        .trackOnboardingLoadCodeAssistantFailure(stopwatch.elapsed(), e)
      throw e
    }

  private fun isUserInputNeeded(
    currentTier: UserTier?,
    allowedTiers: List<UserTier>,
    projectIdInSettings: String?,
  ): Boolean {
    val tierToOnboard = defaultTierToOnboard(currentTier, allowedTiers)
    // Input is needed when no tier can be picked, or when the tier needs a user-defined project
    // and settings hold none or a blank one. Tiers with server-assigned projects never need input.
    return when {
      tierToOnboard == null -> true
      tierToOnboard.userDefinedCloudaicompanionProject != true -> false
      else -> projectIdInSettings.isNullOrBlank()
    }
  }

  /**
   * The current tier wins over the allowed list; otherwise the first allowed tier marked isDefault
   * is chosen. The result is null when there is neither.
   */
  fun defaultTierToOnboard(
    currentUserTier: UserTier?,
    allowedTiers: List<UserTier>,
  ) = currentUserTier ?: allowedTiers.find { it.isDefault == true }

  private suspend fun onboardToTier(tierToOnboard: UserTier, projectIdSetting: String?): State {
    // A failing check throws IllegalStateException, which computeNewState turns into Error.
    check(tierToOnboard.userDefinedCloudaicompanionProject != true || projectIdSetting != null) {
      "Tier requires project to be picked before proceeding."
    }

    ijLogger.info("Calling OnboardUser")
    val onboardUserResponse = callOnboardUser(tierToOnboard, projectIdSetting)
    // A missing or blank project id in the response ends onboarding in Error instead of Ready.
    val projectIdFromResponse =
      checkNotNull(onboardUserResponse.cloudaicompanionProject?.id?.takeIf { it.isNotBlank() }) {
        "No project ID found in OnboardUserResponse"
      }
    ijLogger.info("Polling for OnboardUser finished.")

    // The health check is only awaited for projects that are not user-defined.
    if (tierToOnboard.userDefinedCloudaicompanionProject != true) {
      waitForHealthCheckToPass(projectIdFromResponse)
    }

    // This runs for every tier, including when the client-side wait below ran out without a
    // passing check.
    service<HealthChecker>().handleServerSideHealthCheckResponse(tierToOnboard.id, onboardUserResponse)

    return State.Ready(
      tierToOnboard,
      projectIdFromResponse,
      extractPrivacyNoticeAndUpdateSettings(tierToOnboard),
    ).also {
      ijLogger.info("Onboarded to ${tierToOnboard.id}")
    }
  }

  private suspend fun callOnboardUser(
    tierToOnboard: UserTier,
    projectIdSetting: String?,
  ): OnboardUserResponse = service<AiPluginApi>().onboardUser(
    OnboardUserRequest().apply {
      this.tierId = tierToOnboard.id
      // A project is sent only for tiers with a user-defined project; otherwise the field is left
      // null.
      this.cloudaicompanionProject =
        if (tierToOnboard.userDefinedCloudaicompanionProject == true) projectIdSetting else null
      this.metadata = PluginInfoUtil.buildClientMetadata()
    }
  )

  /**
   * Retries the client-side check every five seconds for up to ten minutes, which is at most about
   * 120 attempts and fewer when each check itself takes time. It returns normally on timeout, so
   * onboarding still reaches Ready.
   */
  private suspend fun waitForHealthCheckToPass(projectId: String) {
    val startTime = Clock.System.now()
    val maxWaitTime = 10.minutes

    val healthChecker = service<HealthChecker>()
    while (Clock.System.now() - startTime < maxWaitTime) {
      try {
        ijLogger.info("Waiting for health check.")
        healthChecker.clientSideHealthCheck(projectId)
        ijLogger.info("Health check passed.")
        return
      } catch (e: Exception) {
        ijLogger.info("Health check failed.")
        delay(5.seconds)
      }
    }
  }

  /**
   * Returns an id only in Ready; every other state, including Error and UserInput with a current
   * tier, gives null.
   */
  fun getCurrentUserTierId(): String? {
    val state = _currentState.value
    if (state is State.Ready) {
      return state.currentUserTier.id
    }
    return null
  }

  // for testing
  @VisibleForTesting
  fun updateUserTierState(state: State) {
    // As with any other write, this starts the combine step for the given state.
    _currentState.value = state
  }
}
