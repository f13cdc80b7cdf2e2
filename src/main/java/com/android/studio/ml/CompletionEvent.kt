package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import io.grpc.Status
import org.HdrHistogram.SingleWriterRecorder

/** Code completion metrics. */
sealed class CompletionEvent {
  /** What asked for a completion. */
  enum class Trigger {
    /** The IDE, while the user typed. */
    AUTOMATIC,
    /** The user, with an explicit action. */
    USER,
  }

  /**
   * Completions of one model, trigger and language over a reporting interval: how many were shown
   * and accepted, the request latencies and how long not-accepted completions were shown (ms).
   */
  data class CompletionAggregateEvent(
    val modelId: String,
    val trigger: Trigger,
    val mimeType: MimeType,
    val completionsShown: Int,
    val completionsAccepted: Int,
    val latencies: SingleWriterRecorder,
    val notAcceptedShownDurations: SingleWriterRecorder,
  ) : CompletionEvent()

  /** A completion request failed, with the back end's [status] if there was one. */
  data class CompletionRequestError(val modelId: String, val status: Status?) : CompletionEvent()
}
