/*
 * Decides whether onboarding should be shown by combining the authenticator's authorization state
 * with a persisted "onboarding completed" flag. That flag lives in app settings and is mirrored in
 * a state flow. A coroutine started in init combines this flow with the authentication state and
 * pushes each result of checkIfShouldShowOnboarding into shouldShowOnboarding. The setters write
 * the setting, then the flow, then report a metrics event. The instance registers itself under the
 * parent disposable, and dispose cancels the scope that runs the combining coroutine.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingController
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import org.jetbrains.annotations.VisibleForTesting

class AidaOnboardingState(
  parentDisposable: Disposable,
  private val appSettings: StudioBotAppSettings = service(),
  private val metricsReporter: MetricsReporter = MetricsReporter.getInstance(),
  authenticator: Authenticator = Authenticator.current(),
  defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val projectSettingsProvider: (Project) -> StudioBotProjectSettings = {
    it.service<StudioBotProjectSettings>()
  },
  private val composeControllerProvider: (Project) -> ComposeOnboardingController = {
    it.service<ComposeOnboardingController>()
  },
) : OnboardingState, Disposable {

  // SupervisorJob keeps a failing child from cancelling the whole scope; the scope itself is
  // cancelled only in dispose.
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(javaClass.simpleName))

  internal val logger = Logger.getInstance(AidaOnboardingState::class.java)

  // Seeded from the persisted setting; both setters below update the setting and this flow
  // together so the two stay in step.
  private val _onboardingCompleted = MutableStateFlow(appSettings.isOnboardingCompleted)
  @VisibleForTesting
  val onboardingCompleted = _onboardingCompleted.asStateFlow()


  // Computed synchronously from the current values so collectors get a correct answer before the
  // combine coroutine first runs on the dispatcher.
  internal val _shouldShowOnboarding =
    MutableStateFlow<Boolean>(
      checkIfShouldShowOnboarding(
        authenticator.authenticationState.value,
        appSettings.isOnboardingCompleted,
      )
    )
  override val shouldShowOnboarding: StateFlow<Boolean> = _shouldShowOnboarding

  init {
    // Registering under the parent makes dispose run when the parent is disposed, which stops the
    // coroutine launched below.
    Disposer.register(parentDisposable, this)

    // combine emits once both flows have a value and again whenever either changes; emitting an
    // equal value into a StateFlow does not notify collectors.
    authenticator.authenticationState
      .combine(_onboardingCompleted) { authState, isOnboardingCompleted ->
        logger.info("State is changing: $authState, onboarding completed: $isOnboardingCompleted")
        checkIfShouldShowOnboarding(authState, isOnboardingCompleted)
      }
      .onStart { logger.info("AidaOnboardingState is starting to listen to changes") }
      .onCompletion { logger.info("AidaOnboardingState is no longer listening to changes") }
      .onEach { shouldShow ->
        _shouldShowOnboarding.emit(shouldShow)
        logger.debug("Emitted new value for shouldShowOnboarding: $shouldShow")
      }
      .launchIn(scope)
  }

  // With an authorized user, completed=true gives false and completed=false gives true; with an
  // unauthorized user the result is true whatever the flag says.
  internal fun checkIfShouldShowOnboarding(
    authState: Authenticator.AuthState,
    isOnboardingCompleted: Boolean,
  ): Boolean {
    // Onboarding is shown when either:
    // - the user has not authorized the IDE
    // - the onboarding flow has not been completed
    val shouldShowOnboarding = !authState.hasAuthorized || !isOnboardingCompleted
    logger.debug("($authState, completed=$isOnboardingCompleted) -> $shouldShowOnboarding")
    return shouldShowOnboarding
  }

  // Reads the flow rather than the settings, and is non-null only while onboarding is incomplete.
  val statusBarDescription: String?
    get() = if (!_onboardingCompleted.value) {
      SmlBundle.message("sml.completion.statusBarWidget.status.onboardingNotComplete")
    } else {
      null
    }

  override fun setUserHasCompletedOnboarding() {
    appSettings.isOnboardingCompleted = true
    // tryEmit on a MutableStateFlow always succeeds; the change reaches shouldShowOnboarding
    // later, through the combine coroutine.
    _onboardingCompleted.tryEmit(true)
    logger.info("Onboarding marked as completed")
    metricsReporter.logConfigurationEvent(ConfigurationEvent(onboardingCompleted = true))
  }

  override fun setUserHasNotCompletedOnboarding() {
    appSettings.isOnboardingCompleted = false
    _onboardingCompleted.tryEmit(false)
    logger.info("Onboarding marked as not completed")
    metricsReporter.logConfigurationEvent(ConfigurationEvent(onboardingCompleted = false))
  }

  override fun clearOnboardingRelatedSettings(project: Project) {
    logger.info("Clearing onboarding related settings")
    // The setter runs first, so the flag reset and its metrics event happen before terms and
    // sharing settings are cleared; per-project values are reset only for the given project.
    setUserHasNotCompletedOnboarding()
    appSettings.acceptedCurrentTerms = false
    appSettings.contextSharingMode = ContextSharingMode.Unknown
    projectSettingsProvider(project).projectContextSharing =
      StudioBotProjectSettingsImpl.ProjectContextSharing.Unknown
    composeControllerProvider(project).resetComposePages()
    logger.info("Onboarding related settings cleared (reset to their defaults)")
  }

  override fun dispose() {
    // Cancelling ends the combine collection, so shouldShowOnboarding keeps its last emitted value
    // from then on.
    scope.cancel("Disposing")
  }
}
