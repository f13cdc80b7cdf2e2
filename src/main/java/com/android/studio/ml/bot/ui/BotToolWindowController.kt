/*
 * Combines the onboarding provider's show-onboarding flag with its onboarding state flow, maps
 * each pair to a screen, and replaces the tool window's destination when that screen changes. The
 * destination lives in a MutableStateFlow shared with the view, which renders whatever is emitted.
 * Each switch runs on the EDT: it clears the query bar when leaving the timeline, builds a new
 * controller for the target screen, emits it, then calls onNavigateAway on the previous one.
 * Disposing the tool window calls onNavigateAway on whichever destination is current.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.INITIALIZING
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.NOT_IMPLEMENTED
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.ONBOARDED
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.ONBOARDING
import com.android.studio.ml.bot.ui.onboarding.SwingOnboardingController
import com.android.studio.ml.bot.ui.onboarding.SwingOnboardingPageScaffold
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Wires up the UI of the bot tool window. */
class BotToolWindowController(
  private val project: Project,
  private val scope: CoroutineScope,
  private val disposable: Disposable,
  private val settings: StudioBotAppSettings,
  private val activeOnboardingProvider: ActiveOnboardingProvider
) {
  private val logger = Logger.getInstance(BotToolWindowController::class.java)

  /**
   * Starts at Initializing; every later value is logged by class name in the given scope.
   */
  private val _currentDestination =
    MutableStateFlow<NavDestination>(NavDestination.Initializing).apply {
      onEach { logger.info("Bot toolwindow destination changed: ${it.javaClass.simpleName}") }
        .launchIn(scope)
    }
  /**
   * Inside updateDestination this still returns the old destination until the new one is emitted.
   */
  val currentDestination: NavDestination
    get() = _currentDestination.value

  val view: JComponent = StudioBotToolWindowView(scope, disposable, this._currentDestination)

  init {

    // distinctUntilChanged stops a repeated screen from rebuilding its controller, and flowOn
    // moves the mapping to Default while updateDestination switches to the EDT itself.
    activeOnboardingProvider.shouldShowOnboarding
      .combine(activeOnboardingProvider.onboardingState.value.currentState) {
        shouldShowOnboarding,
        currentOnboardingState ->
        computeDestinationFrom(shouldShowOnboarding, currentOnboardingState)
      }
      .distinctUntilChanged()
      .onEach { updateDestination(it) }
      .flowOn(Dispatchers.Default)
      .launchIn(scope)

    // Whatever destination is current at disposal gets onNavigateAway, so the last controller is
    // notified too.
    Disposer.register(disposable) { disposePreviousDestination(currentDestination) }
  }

  private fun computeDestinationFrom(
    shouldShowOnboarding: Boolean,
    currentOnboardingState: OnboardingState.State
  ): NavDestination.Screen {
    // The trace logs the flag only when it decides the screen, which is when the state is
    // NOT_IMPLEMENTED.
    if (currentOnboardingState != NOT_IMPLEMENTED) {
      logger.trace("Computing desired destination. modelState: $currentOnboardingState")
    } else {
      logger.trace("Computing desired destination. shouldShowOnboarding: $shouldShowOnboarding")
    }
    // Here we take the onboarding status into account
    val screen: NavDestination.Screen =
      when {
        // The flag counts only for NOT_IMPLEMENTED; for example NOT_IMPLEMENTED with true gives
        // Onboarding, while ONBOARDED with true still gives Timeline, and any state not listed
        // becomes Ignore.
        currentOnboardingState == NOT_IMPLEMENTED && shouldShowOnboarding ->
          NavDestination.Screen.Onboarding

        currentOnboardingState == NOT_IMPLEMENTED && !shouldShowOnboarding ->
          NavDestination.Screen.Timeline
        currentOnboardingState == INITIALIZING -> NavDestination.Screen.Initializing

        currentOnboardingState == ONBOARDING -> NavDestination.Screen.Onboarding

        currentOnboardingState == ONBOARDED -> NavDestination.Screen.Timeline

        else -> NavDestination.Screen.Ignore
      }

    logger.debug("The new destination screen is: ${screen.name}")
    return screen
  }

  private suspend fun updateDestination(newScreen: NavDestination.Screen) {
    withContext(Dispatchers.EDT) {
      val currentDestinationName = currentDestination.javaClass.simpleName
      logger.info("Destination changed. $currentDestinationName -> $newScreen")

      // Clear the query bar when navigating away from the timeline
      val prevDestination = currentDestination
      if (prevDestination is NavDestination.BotTimeline && newScreen != NavDestination.Screen.Timeline) {
        logger.debug("Clearing query bar as we're navigating away from the timeline")
        prevDestination.controller.clearQuery()
      }

      val newDestination: NavDestination =
        when (newScreen) {
          NavDestination.Screen.Initializing -> NavDestination.Initializing
          // A configuration event is logged every time an onboarding destination is built.
          NavDestination.Screen.Onboarding -> createOnboardingDestination().also {
            MetricsReporter.getInstance().logConfigurationEvent(ConfigurationEvent(showOnboarding = true))
          }
          NavDestination.Screen.Timeline -> createTimelineDestination()
          // error throws IllegalStateException, so an Ignore screen aborts this update.
          NavDestination.Screen.Ignore -> error("The Ignore destination should never be emitted")
        }
      // Emit first so the view shows the new destination before the old controller is told it was
      // left.
      _currentDestination.emit(newDestination)
      disposePreviousDestination(prevDestination) // uses previous destination
    }
  }

  /**
   * A new onboarding controller is built on each navigation, taking the provider's current
   * onboarding provider plus the Default and EDT dispatchers.
   */
  private fun createOnboardingDestination(): NavDestination.Onboarding {
    val onboardingController =
      SwingOnboardingController(
        activeOnboardingProvider.onboardingProvider.value,
        project,
        SwingOnboardingPageScaffold(),
        Dispatchers.Default,
        Dispatchers.EDT
      )
    return NavDestination.Onboarding(onboardingController)
  }

  private fun createTimelineDestination(): NavDestination.BotTimeline {
    // Each timeline gets its own SupervisorJob scope, so one failed child coroutine does not
    // cancel the others in it.
    val timelineScope =
      CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Sml.Timeline"))
    val botTimelineController =
      BotTimelineController(
        project,
        disposable,
        timelineScope,
        settings,
        OptimizingQueryAttachmentPreparer()
      )
    return NavDestination.BotTimeline(botTimelineController)
  }

  /**
   * Initializing has no controller, so it needs no notification.
   */
  private fun disposePreviousDestination(destination: NavDestination) {
    logger.debug("Disposing destination: ${destination.screen}")
    when (destination) {
      is NavDestination.BotTimeline -> destination.controller.onNavigateAway()
      is NavDestination.Onboarding -> destination.controller.onNavigateAway()
      NavDestination.Initializing -> {}
    }
  }
}
