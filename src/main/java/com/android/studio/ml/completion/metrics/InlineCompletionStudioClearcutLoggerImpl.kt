/*
 * Groups displayed inline-completion events into per-key counters and latency histograms, and
 * flushes them to MetricsReporter from time to time. onCompletionDisplayed adds each event to the
 * bucket for its model, trigger and MIME type, holding a lock on the shared map. sendTelemetry
 * copies out and empties that map under the same lock, then reports the results. A coroutine
 * flushes every 30 minutes, starting 30 minutes after creation, and dispose flushes whatever
 * remains.
 */
package com.android.studio.ml.completion.metrics

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.Disposable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.HdrHistogram.SingleWriterRecorder

/** Implementation of the `InlineCompletionStudioClearcutLogger` interface. */
class InlineCompletionStudioClearcutLoggerImpl(coroutineScope: CoroutineScope) :
  InlineCompletionStudioClearcutLogger, Disposable {
  private val clearcutTelemetryEventData =
    mutableMapOf<ClearcutEventKey, ClearcutEventData>()

  /**
   * Events with equal modelId, trigger and mimeType share one bucket, because data class equality
   * drives the map lookup.
   */
  private data class ClearcutEventKey(
    val modelId: String,
    val trigger: CompletionEvent.Trigger,
    val mimeType: MimeType,
  ) {
    constructor(
      event: SmlCodeCompletionEvent.CompletionDisplayed
    ) : this(event.modelId, event.trigger, event.mimeType)
  }

  private data class ClearcutEventData(
    var completionsShown: Int = 0,
    var completionsAccepted: Int = 0,
    val latencies: SingleWriterRecorder = SingleWriterRecorder(1),
    val notAcceptedShownDurations: SingleWriterRecorder = SingleWriterRecorder(1),
  )

  init {
    coroutineScope.launch {
      delay(30.minutes)
      while (true) {
        sendTelemetry()
        delay(30.minutes)
      }
    }
  }

  override fun dispose() {
    sendTelemetry()
  }

  override fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {
    synchronized(clearcutTelemetryEventData) {
      val clearcutEventData =
        clearcutTelemetryEventData.getOrPut(ClearcutEventKey(event)) { ClearcutEventData() }
      clearcutEventData.completionsShown += 1
      clearcutEventData.latencies.recordValue(event.latencyToDisplay.inWholeMilliseconds)
      // A null acceptedSuggestionIndex means nothing was accepted. The shown time of all
      // suggestions is summed, so 400 ms plus 600 ms records 1000 ms in the not-accepted
      // histogram.
      if (event.acceptedSuggestionIndex == null) {
        val shownDuration =
          event.suggestionsShownDetails.fold(Duration.ZERO) { shown, details ->
            shown + details.shownDuration
          }
        clearcutEventData.notAcceptedShownDurations.recordValue(shownDuration.inWholeMilliseconds)
      } else {
        clearcutEventData.completionsAccepted += 1
      }
    }
  }

  private fun sendTelemetry() {
    val events = synchronized(clearcutTelemetryEventData) {
      val events = clearcutTelemetryEventData.map { (eventContext, eventData) ->
        CompletionEvent.CompletionAggregateEvent(
          eventContext.modelId,
          eventContext.trigger,
          eventContext.mimeType,
          eventData.completionsShown,
          eventData.completionsAccepted,
          eventData.latencies,
          eventData.notAcceptedShownDurations,
        )
      }
      // Clearing inside the lock makes each event count in exactly one flush.
      clearcutTelemetryEventData.clear()
      events
    }
    // Logging happens after the lock is released, so slow reporting does not block
    // onCompletionDisplayed.
    val metricsReporter = MetricsReporter.getInstance()
    for (event in events) {
      metricsReporter.logCompletionEvent(event)
    }
  }
}
