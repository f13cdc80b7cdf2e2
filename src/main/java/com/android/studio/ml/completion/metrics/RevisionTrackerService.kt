/*
 * Records how the text inserted by an accepted completion changes afterwards. trackRevisions
 * starts a coroutine that waits through a chain of delays and, at each step, reads the range
 * marker's current text and sends a CompletionRevisionInfo to METRICS_SERVICE_LISTENERS. The
 * marker is disposed when that chain ends. Separately, a caret listener sends one extra event the
 * first time the caret leaves the inserted range. Both paths share the same marker and the same
 * event-building method.
 */
package com.android.studio.ml.completion.metrics

import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_10M_AFTER_ACCEPTANCE
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_10S_AFTER_ACCEPTANCE
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_1M_AFTER_ACCEPTANCE
import com.android.studio.ml.SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_5M_AFTER_ACCEPTANCE
import com.android.studio.ml.SmlCodeCompletionResponse
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/** Service that keeps track of the evolutions of the inserted texts. */
@Service
@VisibleForTesting
internal class RevisionTrackerService @TestOnly constructor(
  private val coroutineScope: CoroutineScope,
  private val dispatcher: CoroutineDispatcher
) {
  /**
   * The system clock supplies the updateTime of each emitted revision event.
   */
  private val clock = Clock.System

  /** Set the durations after which the changes will be evaluated. */
  private val triggersAndDelays: List<Pair<CompletionRevisionInfo.RevisionTrigger, Duration>> = listOf(
    TIME_10S_AFTER_ACCEPTANCE to 10.seconds,
    TIME_1M_AFTER_ACCEPTANCE to 1.minutes - 10.seconds,
    TIME_5M_AFTER_ACCEPTANCE to 5.minutes - 1.minutes,
    TIME_10M_AFTER_ACCEPTANCE to 10.minutes - 5.minutes,
  )

  /**
   * Uses Dispatchers.Default; the primary constructor lets tests inject their own dispatcher.
   */
  constructor(coroutineScope: CoroutineScope) : this(coroutineScope, Dispatchers.Default)

  /** Start the revision tracking. Generate events each time that the conditions are satisfied. */
  fun trackRevisions(insertedRange: RangeMarker,
                     editor: Editor,
                     completionResponse: SmlCodeCompletionResponse,
                     suggestionIndex: Int) {
    // Runs the timed evaluations off the calling thread, so trackRevisions returns right away.
    coroutineScope.launch(dispatcher) {
      evaluateMarkerAfterDelays(insertedRange, completionResponse, suggestionIndex)
      // Disposes the marker once every timed trigger has run, or once one finds the marker
      // invalid.
      insertedRange.dispose()
    }
    // Registered in addition to the timed chain, so a cursor exit can produce an event between the
    // timed ones.
    runOnCursorExit(editor, insertedRange) {
      evaluateMarkerAfterDelay(insertedRange, completionResponse, suggestionIndex,
                               CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME)
    }
  }

  private suspend fun evaluateMarkerAfterDelays(range: RangeMarker,
                                                completionResponse: SmlCodeCompletionResponse,
                                                suggestionIndex: Int) {
    // Each delay counts from the previous trigger, not from acceptance. The waits of 10s, 50s, 4m
    // and 5m add up to 10s, 1m, 5m and 10m after the call.
    triggersAndDelays.forEach { (trigger, delayAmount) ->
      delay(delayAmount)
      // An invalid marker ends the loop early, and the later triggers emit nothing.
      if (!evaluateMarkerAfterDelay(range, completionResponse, suggestionIndex, trigger)) return
    }
  }

  private fun evaluateMarkerAfterDelay(insertedRange: RangeMarker,
                                       completionResponse: SmlCodeCompletionResponse,
                                       suggestionIndex: Int,
                                       revisionTrigger: RevisionTrigger): Boolean {
    // A marker becomes invalid, for example, when its text is removed; returning false tells the
    // timed loop to stop.
    if (!insertedRange.isValid) return false
    // Document text must be read under a read action, because this can run on a background
    // dispatcher.
    val updatedText = runReadAction { insertedRange.document.getText(insertedRange.textRange) }
    METRICS_SERVICE_LISTENERS.handleEvent(
      CompletionRevisionInfo(
        completion = completionResponse,
        suggestionIndex = suggestionIndex,
        updatedContent = updatedText,
        revisionTrigger = revisionTrigger,
        updateTime = clock.now()
      )
    )
    return true
  }

  private fun runOnCursorExit(editor: Editor, insertedRange: RangeMarker, deferred: () -> Unit) {
    // Inclusive bounds, so a caret sitting right after the inserted text still counts as inside.
    val insertedOffsetRange = insertedRange.startOffset..insertedRange.endOffset
    val caretModel = editor.caretModel
    // With several carets, one inside the range is enough to start watching.
    val anyCaretInRange = caretModel.allCarets.any { it.offset in insertedOffsetRange }
    if (!anyCaretInRange) {
      // With no caret inside the range, no listener is added and no cursor-exit event is ever sent
      // for this insertion.
      logger<SmlInlineCompletionMetricsServiceImpl>().error("No caret in the inserted range found.")
      return
    }
    caretModel.addCaretListener(InlineCompletionCaretListener(insertedRange, deferred))
  }

  private class InlineCompletionCaretListener(
    private val insertedRange: RangeMarker,
    private val onMoveOutOfRange: () -> Unit,
  ) : CaretListener {
    override fun caretPositionChanged(event: CaretEvent) {
      // Caret events carry logical positions, so they are converted to offsets before comparing
      // them with the marker.
      val newOffset = event.editor.logicalPositionToOffset(event.newPosition)
      // Reads the marker's current offsets, which follow later edits to the document.
      if (!(insertedRange.startOffset <= newOffset && newOffset <= insertedRange.endOffset)) {
        // The listener removes itself before running the callback, so the cursor-exit event fires
        // at most once.
        event.editor.caretModel.removeCaretListener(this)
        onMoveOutOfRange()
      }
    }
  }

  companion object {
    fun getInstance(): RevisionTrackerService = service()
  }
}
