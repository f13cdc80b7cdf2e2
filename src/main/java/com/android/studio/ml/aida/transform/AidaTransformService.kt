package com.android.studio.ml.aida.transform

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.toHttpStatusCode

/** Metrics kind of a transform request. */
private val TransformRequest.kind: TransformEvent.Kind
  get() =
    when (this) {
      is TransformRequest.CustomTransform -> TransformEvent.Kind.CUSTOM
      is TransformRequest.DocumentElement -> TransformEvent.Kind.DOCUMENT
    }

/** The first transform is the initial one; later ones are refinements unless regenerated. */
private fun getPhase(result: TransformResultEvent, isFirst: Boolean): TransformEvent.Phase =
  when {
    // A first transform is always INITIAL_TRANSFORM, even when its result reports a nonzero
    // regeneration count.
    isFirst -> TransformEvent.Phase.INITIAL_TRANSFORM
    // On a later transform, a zero regeneration count means a refinement; any other count means a
    // regeneration.
    result.transformResult.regenerationCount == 0 -> TransformEvent.Phase.REFINE
    else -> TransformEvent.Phase.REGENERATE
  }

private fun TransformRequest.reportRequest(phase: TransformEvent.Phase, sessionId: String) {
  // first() throws on an empty list, so a request must carry at least one file context; only the
  // first file is reported.
  val file = fileContexts.first().file
  // Adds up the selection lengths of every caret across all file contexts.
  val selectedLength =
    fileContexts.sumOf { fileContext -> fileContext.caretInfos.sumOf { it.selectionRange.length } }
  val contextLength = fileContexts.sumOf { it.file.length.toInt() }
  MetricsReporter.getInstance()
    .logTransformEvent(
      TransformEvent.Request(file, selectedLength, contextLength, kind, phase, sessionId)
    )
}

private fun Result<TransformResult>.reportResponse(
  request: TransformRequest,
  phase: TransformEvent.Phase,
  latency: Long,
  sessionId: String,
) {
  val metricsReporter = MetricsReporter.getInstance()
  // Both handlers are registered, but a Result holds either a failure or a value, so only one
  // event is logged.
  onFailure { error ->
    var statusCode: Int? = null
    var smlMetadata: SmlMetadata? = null
    // smlMetadata is set only for InvalidFormat and statusCode only for StatusRuntimeException;
    // every other cause logs null for both.
    val cause =
      when (error) {
        is TransformError.EmptyResponse -> TransformEvent.ErrorCause.EMPTY_RESPONSE
        is TransformError.InvalidFormat ->
          TransformEvent.ErrorCause.INVALID_FORMAT.also { smlMetadata = error.smlMetadata }
        is StatusRuntimeException ->
          TransformEvent.ErrorCause.BACKEND_ERROR.also { statusCode = error.status.toHttpStatusCode() }
        else -> TransformEvent.ErrorCause.RUNTIME_EXCEPTION
      }
    metricsReporter.logTransformEvent(
      TransformEvent.ErrorResponse(
        cause,
        error.javaClass,
        request.kind,
        smlMetadata,
        phase,
        sessionId,
        statusCode,
      )
    )
  }
  onSuccess { transformResult ->
    val metadata = transformResult.metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE
    metricsReporter.logTransformEvent(
      TransformEvent.SuccessResponse(metadata, latency, request.kind, phase, sessionId, null)
    )
  }
}
