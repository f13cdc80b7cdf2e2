package com.android.studio.ml.completion.metrics

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionDisplayed
import com.android.studio.ml.SmlCodeCompletionEvent.SuggestionShownDetails
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import kotlinx.datetime.Instant

/**
 * Follows one completion session of [editor] at a time, from the model's response to its hiding
 * or acceptance, and then sends a [CompletionDisplayed] to [METRICS_SERVICE_LISTENERS]. Variant
 * indices are positions in the shown list; the events carry the model's suggestion indices.
 */
internal class SmlInlineCompletionMetricsServiceImpl(private val editor: Editor) :
  SmlInlineCompletionMetricsService {
  private class Session(
    val response: SmlCodeCompletionResponse,
    val suggestionIndices: List<Int>,
    val modelId: String,
    val trigger: CompletionEvent.Trigger,
    val mimeType: MimeType,
    val requestStartTime: Instant,
  ) {
    var firstShownTime: Instant? = null
    val shownDetails = mutableListOf<SuggestionShownDetails>()
    var variantIndex = 0
    var shownText = ""
    /** Start of the display segment on screen now; null when none is. */
    var shownSince: Instant? = null

    fun suggestionIndex(variant: Int) = suggestionIndices.getOrElse(variant) { variant }

    fun closeSegment(time: Instant) {
      val since = shownSince ?: return
      shownDetails += SuggestionShownDetails(suggestionIndex(variantIndex), shownText, time - since)
      shownSince = null
    }
  }

  private var session: Session? = null

  @Synchronized
  override fun recordCompletionResponse(completionResponse: SmlCodeCompletionResponse,
                                        originalSuggestionIndices: List<Int>,
                                        modelId: String,
                                        trigger: CompletionEvent.Trigger,
                                        mimeType: String,
                                        requestStartTime: Instant) {
    // A session that was never hidden ends, not accepted, when the next one starts.
    session?.let { finish(it, requestStartTime, acceptedSuggestionIndex = null) }
    session = Session(completionResponse, originalSuggestionIndices, modelId, trigger, MimeType(mimeType), requestStartTime)
  }

  @Synchronized
  override fun recordElementDisplayed(variantIndex: Int, displayedText: String, shownTime: Instant) {
    val s = session ?: return
    if (s.firstShownTime == null) s.firstShownTime = shownTime
    if (s.shownSince != null && (s.variantIndex != variantIndex || s.shownText != displayedText)) s.closeSegment(shownTime)
    if (s.shownSince == null) {
      s.variantIndex = variantIndex
      s.shownText = displayedText
      s.shownSince = shownTime
    }
  }

  @Synchronized
  override fun recordVariantSwitched(newVariantIndex: Int, switchTime: Instant) {
    val s = session ?: return
    s.closeSegment(switchTime)
    s.variantIndex = newVariantIndex
  }

  @Synchronized
  override fun recordSuggestionChanged(variantIndex: Int, changeTime: Instant) {
    val s = session ?: return
    s.closeSegment(changeTime)
    s.variantIndex = variantIndex
  }

  @Synchronized
  override fun recordCompletionHidden(hiddenTime: Instant, isAccepted: Boolean) {
    val s = session ?: return
    s.closeSegment(hiddenTime)
    // An accepted completion is reported by recordCompletionAccepted, which knows the inserted range.
    if (!isAccepted) finish(s, hiddenTime, acceptedSuggestionIndex = null)
  }

  override fun recordCompletionAccepted(acceptedTime: Instant, insertedRange: RangeMarker) {
    val (s, accepted) = synchronized(this) {
      val s = session ?: return
      s.closeSegment(acceptedTime)
      val accepted = s.suggestionIndex(s.variantIndex)
      finish(s, acceptedTime, accepted)
      s to accepted
    }
    RevisionTrackerService.getInstance().trackRevisions(insertedRange, editor, s.response, accepted)
  }

  private fun finish(s: Session, time: Instant, acceptedSuggestionIndex: Int?) {
    session = null
    // Nothing was shown: there is no display to report.
    val firstShown = s.firstShownTime ?: return
    s.closeSegment(time)
    METRICS_SERVICE_LISTENERS.handleEvent(
      CompletionDisplayed(
        modelId = s.modelId,
        trigger = s.trigger,
        mimeType = s.mimeType,
        latencyToDisplay = firstShown - s.requestStartTime,
        acceptedSuggestionIndex = acceptedSuggestionIndex,
        suggestionsShownDetails = s.shownDetails.toList(),
        completionResponse = s.response,
      )
    )
  }
}
