package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import kotlin.time.Duration
import kotlinx.datetime.Instant

/** What happened to completions after the model returned them. */
sealed class SmlCodeCompletionEvent {
  /**
   * A completion was shown, possibly several times while the user typed over it
   * ([suggestionsShownDetails], in display order), and then accepted ([acceptedSuggestionIndex])
   * or dismissed (null).
   */
  data class CompletionDisplayed(
    val modelId: String,
    val trigger: CompletionEvent.Trigger,
    val mimeType: MimeType,
    val latencyToDisplay: Duration,
    val acceptedSuggestionIndex: Int?,
    val suggestionsShownDetails: List<SuggestionShownDetails>,
    val completionResponse: SmlCodeCompletionResponse,
  ) : SmlCodeCompletionEvent()

  /** The suggestion [index] was shown as [displayedSuggestion] for [shownDuration]. */
  data class SuggestionShownDetails(
    val index: Int,
    val displayedSuggestion: String,
    val shownDuration: Duration,
  )

  /** What an accepted suggestion looks like ([updatedContent]) some time after its acceptance. */
  data class CompletionRevisionInfo(
    val completion: SmlCodeCompletionResponse,
    val suggestionIndex: Int,
    val updatedContent: String,
    val revisionTrigger: RevisionTrigger,
    val updateTime: Instant,
  ) : SmlCodeCompletionEvent() {
    /** When the accepted text was looked at again. */
    enum class RevisionTrigger {
      TIME_10S_AFTER_ACCEPTANCE,
      TIME_1M_AFTER_ACCEPTANCE,
      TIME_5M_AFTER_ACCEPTANCE,
      TIME_10M_AFTER_ACCEPTANCE,
      CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME,
    }
  }
}
