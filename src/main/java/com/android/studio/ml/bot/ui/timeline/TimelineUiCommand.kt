package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.Message
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.tools.idea.studiobot.Citation
import org.jetbrains.annotations.VisibleForTesting

/**
 * UI statements that communicate how the timeline is desired to change.
 */
@VisibleForTesting
sealed class TimelineUiCommand {
  /**
   * Data classes compare by value, so two commands with the same id and payload are equal, which
   * tests can assert directly.
   */
  data class RemoveMessage(val messageId: Long) : TimelineUiCommand()
  data class ToggleProgressOnMessage(val messageId: Long, val isInProgress: Boolean) : TimelineUiCommand()
  data class ShowFeedbackOnMessage(val messageId: Long, val feedbackModel: MessageFeedbackModel) : TimelineUiCommand()
  data class AppendMessage(val message: Message) : TimelineUiCommand()
  data class AppendChunkToMessage(val messageId: Long, val chunk: MessageChunk) : TimelineUiCommand()
  /**
   * Same fields as AppendChunkToMessage; handlers can tell the two apart only by type.
   */
  data class AppendVerifiedChunkToMessage(val messageId: Long, val chunk: MessageChunk) : TimelineUiCommand()
  data class AppendCitationsToMessage(val messageId: Long, val citations: List<Citation>) : TimelineUiCommand()
  object ClearMessages : TimelineUiCommand()
  /**
   * Batch markers carry no id, so a batch is bounded only by their order in the command stream.
   */
  object StartBatchUpdate : TimelineUiCommand()
  object EndBatchUpdate : TimelineUiCommand()
  object DisplayGeolockError : TimelineUiCommand()
  object ClearQuery : TimelineUiCommand()

  /** Shows a banner at the top of the timeline with the specified [bannerModel]. */
  data class ShowTopBanner(val bannerModel: TimelineBanner) : TimelineUiCommand()

  /** Hides the top banner. */
  data object HideTopBanner : TimelineUiCommand()

  /** Enables the query bar. */
  data object EnableQueryBar : TimelineUiCommand()

  /** Disables the query bar. */
  data object DisableQueryBar : TimelineUiCommand()
}
