package com.android.studio.ml.completion.metrics

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.android.studio.ml.SmlCodeCompletionResponse
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.util.EventDispatcher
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

/**
 * [SmlCodeCompletionEventListener]s for all the processed [SmlCodeCompletionEvent].
 *
 * An event emitted here is dispatched to the Clearcut logger and to the completion event listener of the active model provider.
 */
internal val METRICS_SERVICE_LISTENERS: SmlCodeCompletionEventListener =
  EventDispatcher.createMulticaster(SmlCodeCompletionEventListener::class.java) {
    // A model provider without a listener yields null, which is dropped so that events still reach
    // the Clearcut logger.
    listOfNotNull(
      service<InlineCompletionStudioClearcutLogger>(),
      ModelProvider.activeModelProvider().completionEventListener
    )
  }
