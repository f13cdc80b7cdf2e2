/*
 * Runs a paged onboarding flow inside a Swing scaffold. It collects the scaffold's back and next
 * click flows, moves an index within the provider's page count and rebuilds the displayed page on
 * each move. Each move tears down the previous page (its listener job and onNavigateAway) before
 * the provider creates the next page. While a page is shown, its canNavigateForward flow drives
 * the scaffold's next-button state on the EDT dispatcher. All collectors share one scope, which
 * onNavigateAway cancels before disposing the scaffold.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import org.jetbrains.annotations.VisibleForTesting
import kotlin.coroutines.CoroutineContext

class SwingOnboardingController(
  private val onboardingProvider: OnboardingProvider,
  private val project: Project,
  val scaffold: OnboardingPageScaffold,
  defaultDispatcher: CoroutineDispatcher,
  private val edtDispatcher: CoroutineContext,
) {
  private val logger = Logger.getInstance(SwingOnboardingController::class.java)

  private val pageCount: Int
  /**
   * A SupervisorJob keeps a failing page listener from cancelling the click collectors that share
   * this scope.
   */
  private val scope =
    CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

  @VisibleForTesting var currentIndex = 0
    private set

  private var currentPage: OnboardingProvider.OnboardingPage? = null
  private var currentPageJob: Job? = null

  init {
    pageCount = onboardingProvider.pageCount
    logger.info("Initializing onboarding controller. Provider: $onboardingProvider")

    // Fails with IllegalArgumentException for an empty provider, before any collector is launched.
    require(pageCount > 0) { "The onboarding must have at least one page" }

    scaffold
      .onBackClicked
      .onEach {
        logger.debug("onBackClick()")
        onBackClick()
      }
      .flowOn(edtDispatcher)
      .launchIn(scope)
    scaffold
      .onNextClicked
      .onEach {
        logger.debug("onNextClick()")
        onNextClick()
      }
      .flowOn(edtDispatcher)
      .launchIn(scope)

    // Shows page 0 when the controller is built.
    updateDisplayedPage()
    logger.debug("DONE INITIALIZING")
  }

  internal fun onBackClick() {
    if (currentIndex - 1 < 0) {
      logger.warn("Can't go back beyond the first page")
      // On the first page this still calls goToPage(0), so page 0 is torn down and created again.
      goToPage(0)
    } else {
      goToPage(currentIndex - 1)
      logger.info("Went back one page to $currentIndex")
    }
  }

  internal fun onNextClick() {
    val nextPageIndex = currentIndex + 1
    val lastPageIndex = pageCount - 1

    if (currentIndex > lastPageIndex) {
      logger.warn("Can't go forward past the last page")
      goToPage(lastPageIndex)
      return
    }

    val canNavigateForward = currentPage?.canNavigateForward?.value
    // When no page exists or the flow has no value, moving forward is allowed.
    val doesPageAllowNavigatingForward = canNavigateForward ?: true
    if (doesPageAllowNavigatingForward.not()) {
      logger.warn("Can't move to next page, the current page doesn't allow us")
      return
    }

    // With pageCount 3, indexes 0 and 1 advance, while index 2 calls onFinishClick and keeps the
    // page.
    if (currentIndex < lastPageIndex) {
      goToPage(nextPageIndex)
      logger.info("Went forward one page to $currentIndex")
    } else {
      logger.info("User clicked Finish")
      onboardingProvider.onFinishClick()
    }
  }

  private fun goToPage(newIndex: Int) {
    currentIndex = newIndex
    updateDisplayedPage()
  }

  private fun updateDisplayedPage() {
    // An out-of-range index returns early, so the old page and its listener stay in place.
    if (currentIndex !in 0 until pageCount) {
      logger.warn(
        "Can't display out-of-bounds page at index $currentIndex (should be in 0..${pageCount - 1})"
      )
      return
    }

    val oldPage = currentPage
    if (oldPage == null) {
      logger.debug("No old page to clean up")
    } else {
      logger.debug("Cleaning up old page: $oldPage")
      // The old listener is cancelled first, so the page being left can no longer toggle the next
      // button.
      currentPageJob?.cancel(message = "Navigating away from page")
      oldPage.onNavigateAway()
    }

    val newPage = onboardingProvider.createPage(currentIndex, project)
    val pageComponent = newPage.createSwingPageComponent()

    currentPage = newPage

    currentPageJob =
      newPage.canNavigateForward
        .onEach { canNavigateForward ->
          withContext(edtDispatcher) { scaffold.setNextEnabled(canNavigateForward) }
        }
        .onStart { logger.debug("Start listening for canNavigateForward for page $newPage") }
        .onCompletion { logger.debug("End listening for canNavigateForward for page $newPage") }
        .launchIn(scope)

    // Passes the current canNavigateForward value so the button starts in the right state before
    // the collector runs.
    scaffold.displayPage(
      currentIndex,
      pageCount,
      pageComponent,
      newPage.canNavigateForward.value,
      newPage.nextLabelOverride,
    )
    logger.info("New page displayed: $newPage (${newPage.hashCode()})")
  }

  fun onNavigateAway() {
    logger.info("Navigating away from the onboarding")
    // Stops every collector before the scaffold is disposed, so no click or page update reaches a
    // disposed scaffold.
    scope.cancel("Navigating away")
    Disposer.dispose(scaffold)
    currentPage?.onNavigateAway()
  }
}
