/*
 * Drives a paged onboarding flow by watching a flow of onboarding providers and turning each one
 * into either an Available state holding its built pages or Unavailable. All state lives in one
 * MutableStateFlow. Each navigation call reads the current value, clamps the target index, calls
 * onNavigateAway on the page being left, and emits a copy with the new index on the EDT
 * dispatcher. Moving past the last page tells the active provider's onboarding state that the user
 * has completed onboarding. dispose cancels the scope, which also ends provider collection.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import org.jetbrains.annotations.VisibleForTesting

import kotlin.coroutines.CoroutineContext

/**
 * @param defaultDispatcher The coroutine dispatcher used for pretty much everything here, except
 *   for operations that are run on the EDT
 */
@VisibleForTesting
class ComposeOnboardingControllerImpl(
  private val project: Project,
  private val onboardingProviderFlow: StateFlow<OnboardingProvider>,
  defaultDispatcher: CoroutineDispatcher,
  private val edtDispatcher: CoroutineContext,
) : ComposeOnboardingController {

  /**
   * Wires the project's ActiveOnboardingProvider flow to the Default and EDT dispatchers.
   */
  @Suppress("UnstableApiUsage")
  constructor(
    project: Project
  ) : this(
    project = project,
    onboardingProviderFlow = project.service<ActiveOnboardingProvider>().onboardingProvider,
    defaultDispatcher = Dispatchers.Default,
    edtDispatcher = Dispatchers.EDT,
  )

  private val logger = logger<ComposeOnboardingControllerImpl>()

  /**
   * SupervisorJob keeps one failing child coroutine from cancelling the scope, so provider
   * collection and later navigation launches keep running.
   */
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(ComposeOnboardingControllerImpl::class.java.simpleName))

  /**
   * Stays Unavailable until the first provider has been processed.
   */
  private val _state = MutableStateFlow<ComposeOnboardingState>(ComposeOnboardingState.Unavailable)
  override val state: StateFlow<ComposeOnboardingState> = _state

  sealed interface ComposeOnboardingState {
    /**
     * When built by onNewOnboardingProvider, pageCount equals pages.size and currentPage is a
     * zero-based index into pages.
     */
    data class Available(
      val pageCount: Int,
      val pages: List<OnboardingProvider.OnboardingPage>,
      val currentPage: Int
    ) : ComposeOnboardingState

    object Unavailable : ComposeOnboardingState
  }

  /**
   * Collection starts at construction, and a StateFlow hands its current value to a new collector,
   * so the provider present at that moment is processed right away.
   */
  init {
    onboardingProviderFlow
      .onEach { newProvider -> onNewOnboardingProvider(newProvider) }
      .flowOn(defaultDispatcher)
      .launchIn(scope)
  }

  @VisibleForTesting
  internal fun onNewOnboardingProvider(newProvider: OnboardingProvider) {
    logger.debug("Onboarding provider has changed: $newProvider")

    val newPageCount = newProvider.pageCount
    // A provider without a Compose version, or with zero pages, yields Unavailable. Pages are
    // built eagerly on the calling thread: pageCount 3 calls createPage with 0, 1 and 2 before
    // anything is launched.
    if (newProvider.hasComposeVersion && newPageCount != 0) {
      val newPages = List(newPageCount) { index -> newProvider.createPage(index, project) }

      // Publish the new state and rewind to the first page on the EDT
      scope.launch(edtDispatcher) {
        logger.info("New onboarding has $newPageCount page(s):\n$newPages")
        // The old provider's current page is left, as in the Unavailable branch below.
        disposeCurrentPage()
        _state.emit(ComposeOnboardingState.Available(newPageCount, newPages, 0))
        // The state is already at index 0, so goToPage(0) disposes nothing and only re-emits index
        // 0.
        resetToStart()
      }
    } else {
      scope.launch {
        // Runs before the emission so it still sees the old Available state and its current page.
        disposeCurrentPage()
        _state.emit(ComposeOnboardingState.Unavailable)
      }
    }
  }

  override fun goForward() {
    val currentState = state.value
    if (currentState !is ComposeOnboardingState.Available) {
      logger.warn("Asked to go forward but the onboarding is not available")
      return
    }

    val currentPageIndex = currentState.currentPage

    // Moving past the last onboarding page completes the onboarding
    if (currentPageIndex == currentState.pages.lastIndex) {
      logger.info("User moved past the last page, disposing current page and setting onboarding completed")
      disposeCurrentPage()

      onboardingProviderFlow.value.onboardingState.setUserHasCompletedOnboarding()
    } else {
      // Forward to the next page in the sequence
      val newPage = currentPageIndex + 1

      logger.info("Going forward one page to $newPage")
      goToPage(newPage)
    }
  }

  override fun goBack() {
    val currentState = state.value
    if (currentState !is ComposeOnboardingState.Available) {
      logger.warn("Asked to go back but the onboarding is not available")
      return
    }

    // From page 0 this gives -1, which goToPage clamps back to 0.
    val newPage = currentState.currentPage - 1
    logger.info("Going back one page to $newPage")

    goToPage(newPage)
  }

  override fun resetToStart() {
    logger.info("Resetting onboarding to the first page")
    goToPage(0)
  }

  private fun goToPage(newPage: Int) {
    val currentState = _state.value
    if (currentState !is ComposeOnboardingState.Available) {
      logger.warn("Trying to go to page $newPage, but the onboarding is unavailable")
      return
    }
    val pagesCount = currentState.pageCount

    // With 5 pages, 7 becomes 4 and -1 becomes 0.
    val onboardingPage = when {
      newPage < 0 -> {
        logger.warn("Trying to go to a negative onboarding page: $newPage, forcing to 0")
        0
      }
      newPage > currentState.pages.lastIndex -> {
        logger.warn("Trying to go past the last onboarding page: $newPage, forcing to ${pagesCount - 1}")
        pagesCount - 1
      }
      else -> newPage
    }

    // Disposal happens synchronously on the caller's thread, while the new index is emitted later
    // on the EDT, so state.value shows the old page until that coroutine runs.
    if (onboardingPage != currentState.currentPage) {
      disposeCurrentPage()
    }

    // Set state back on the EDT
    scope.launch(edtDispatcher) {
      // Copies the snapshot read at entry, so pages and pageCount stay as they were in that
      // snapshot.
      _state.emit(currentState.copy(currentPage = onboardingPage))
    }
  }

  private fun disposeCurrentPage() {
    val currentState = state.value
    if (currentState !is ComposeOnboardingState.Available) {
      return
    }

    // Skips the case where there are no pages or the index is out of range.
    if (currentState.pageCount <= 0 || currentState.currentPage > currentState.pages.lastIndex) {
      return
    }

    currentState.pages[currentState.currentPage].onNavigateAway()
  }

  /**
   * Resets every StatefulOnboardingPage, whatever the current index is; the guards only require a
   * page list and a valid current index.
   */
  override fun resetComposePages() {
    val currentState = state.value
    if (currentState !is ComposeOnboardingState.Available) {
      return
    }

    if (currentState.pageCount <= 0 || currentState.currentPage > currentState.pages.lastIndex) {
      return
    }

    logger.info("Resetting Compose pages state (if any)")
    currentState.pages.forEach {
      if (it is StatefulOnboardingPage) {
        logger.info("Resetting state for page ${it::class.java.simpleName}...")
        it.reset()
      }
    }
  }

  override fun dispose() {
    // Stops the provider collector. Launches made after this join a cancelled scope, so their
    // emissions do not take effect.
    scope.cancel("Disposing")
  }
}
