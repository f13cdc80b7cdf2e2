package com.android.studio.ml.completion.metrics

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.SmlCodeCompletionResponse
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import kotlinx.datetime.Instant

/**
 * Service for recording metrics related to inline completion events.
 */
interface SmlInlineCompletionMetricsService {
  /** Records a code completion response from the model. */
  fun recordCompletionResponse(completionResponse: SmlCodeCompletionResponse,
                               originalSuggestionIndices: List<Int>,
                               modelId: String,
                               trigger: CompletionEvent.Trigger,
                               mimeType: String,
                               requestStartTime: Instant)

  /** Records that an element was displayed. */
  fun recordElementDisplayed(variantIndex: Int, displayedText: String, shownTime: Instant)

  /** Records that the displayed variant was switched. */
  fun recordVariantSwitched(newVariantIndex: Int, switchTime: Instant)

  /** Records that the suggestion of a variant has changed. */
  fun recordSuggestionChanged(
    variantIndex: Int,
    changeTime: Instant
  )

  /** Records that the completion was hidden. */
  fun recordCompletionHidden(hiddenTime: Instant, isAccepted: Boolean)

  /**
   * Records that the completion was accepted. The marker covers the inserted text, which is then
   * tracked for later revisions.
   */
  fun recordCompletionAccepted(acceptedTime: Instant, insertedRange: RangeMarker)

  companion object {
    // Each call looks up the provider service and asks it for the service bound to this editor.
    // Nothing is cached here.
    fun getInstance(editor: Editor): SmlInlineCompletionMetricsService = service<MetricsServiceProvider>().getMetricsService(editor)
  }
}
