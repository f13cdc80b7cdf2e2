package com.android.studio.ml.bot.ui.compose.timeline

/** State for [Timeline] composable. */
sealed interface TimelineState {
  /** We are initializing the timeline after constructor. */
  object Initializing : TimelineState

  /**
   * Loading the history for the timeline.
   * @param historyState partially loaded history (last X messages). This is meant to display the
   *   latest messages instantly. After loading history completes, use [Content] state.
   */
  data class LoadingHistory(val historyState: TimelineHistoryState.WithMessages) : TimelineState

  /** Display the content of the timeline (history and query box). */
  data class Content(
    val historyState: TimelineHistoryState,
    val queryBoxState: QueryBoxState,

    // Initial data has been successfully loaded.
    val animateAppearance: Boolean = true,
    val isBusyReceiving: Boolean = false,
  ) : TimelineState
}
