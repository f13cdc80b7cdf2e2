/*
 * A project-level service that holds which screen the chat tool window shows, as a StateFlow
 * driven by the onboarding provider's shouldShowOnboarding flow. Each boolean is mapped to
 * Onboarding or Timeline, repeats of the same screen are dropped, and navigateTo publishes the
 * result. Moving to Onboarding also logs a reset configuration event and restarts onboarding. The
 * collection runs in a private scope that dispose cancels.
 */
package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingController
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

@Service(Service.Level.PROJECT)
class ComposeChatToolWindowController
/**
 * Lets tests inject the dispatcher, provider, metrics reporter and reset action.
 */
internal constructor(
    defaultDispatcher: CoroutineDispatcher,
    private val activeOnboardingProvider: ActiveOnboardingProvider,
    private val metricsReporter: MetricsReporter,
    private val resetOnboarding: () -> Unit,
) : Disposable {
    // Production wiring: the reset action restarts the project's ComposeOnboardingController.
    constructor(
        project: Project
    ) : this(
        Dispatchers.Default,
        project.service<ActiveOnboardingProvider>(),
        MetricsReporter.getInstance(),
        { project.service<ComposeOnboardingController>().resetToStart() },
    )

    override fun dispose() {
        // Stops the flow collection started in init, so no screen changes are published after
        // disposal.
        scope.cancel("Disposing")
    }

    private val scope =
        CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))
    private val logger =
        thisLogger()

    // Stays Ignore until the provider emits its first value.
    private val _currentScreen = MutableStateFlow<NavDestination.Screen>(NavDestination.Screen.Ignore)
    val currentScreen: StateFlow<NavDestination.Screen> = _currentScreen.asStateFlow()

    // Must stay below scope and _currentScreen, because initializers run in textual order and
    // launchIn needs both already set.
    init {
        // Switch screens whenever the onboarding requirement changes.
        activeOnboardingProvider.shouldShowOnboarding
            .map { computeNewScreenFrom(it) }
            .distinctUntilChanged()
            .onEach { navigateTo(it) }
            .flowOn(defaultDispatcher)
            .launchIn(scope)
    }

    internal fun computeNewScreenFrom(shouldShowOnboarding: Boolean): NavDestination.Screen {
        logger.trace("Computing new screen. shouldShowOnboarding: $shouldShowOnboarding")
        val newScreen = if (shouldShowOnboarding) {
            NavDestination.Screen.Onboarding
        } else {
            NavDestination.Screen.Timeline
        }
        logger.debug("The new destination screen is: ${newScreen.name}")
        return newScreen
    }

    internal fun navigateTo(newScreen: NavDestination.Screen) {
        logger.info("Destination screen changed. ${currentScreen.value} -> $newScreen")
        // For example, true maps to Onboarding, which logs isReset and calls resetOnboarding.
        // Because of distinctUntilChanged, a second true in a row causes no further reset.
        if (newScreen == NavDestination.Screen.Onboarding) {
            metricsReporter.logConfigurationEvent(ConfigurationEvent(isReset = true))
            resetOnboarding()
        }
        // Published after the reset, so collectors see Onboarding only once the reset action has
        // returned.
        _currentScreen.value = newScreen
    }
}
