/*
 * Runs AI transforms (custom or document-element) through the AIDA back end and records metrics
 * for each step. Every initial transform, refine and regenerate passes through `run`, which logs
 * the request, times the call and logs the success or failure. `run` also attaches a session id to
 * each result, so later refines, regenerates and the session report all carry the same id.
 * `reportSession` turns what the user did with each result into shown, accepted or rejected
 * metrics and sends the events to the client when one is available.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.studio.ml.TransformService
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.aida.AidaClient
import com.android.studio.ml.aida.AidaProtoUtils
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.toHttpStatusCode
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.milliseconds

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
    // The earliest result of a session is always initial, whatever its regeneration count. Later
    // results count as refinements only when `regenerationCount` is 0, otherwise as regenerations.
    isFirst -> TransformEvent.Phase.INITIAL_TRANSFORM
    result.transformResult.regenerationCount == 0 -> TransformEvent.Phase.REFINE
    else -> TransformEvent.Phase.REGENERATE
  }

private fun TransformRequest.reportRequest(phase: TransformEvent.Phase, sessionId: String) {
  // Requires at least one file context: `first()` throws on an empty list, and that first file is
  // the one the metric names.
  val file = fileContexts.first().file
  // Sums every selection over all carets in all files; for example, selections of 10 and 5
  // characters in one file plus 7 in another give 22.
  val selectedLength =
    fileContexts.sumOf { fileContext -> fileContext.caretInfos.sumOf { it.selectionRange.length } }
  // Context size is the total `length` of all files involved; for example, files of 100 and 250
  // give 350.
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
  onFailure { error ->
    var statusCode: Int? = null
    var smlMetadata: SmlMetadata? = null
    // The error cause is chosen by the exception type. Only `InvalidFormat` supplies SML metadata
    // and only `StatusRuntimeException` supplies an HTTP status code; both stay null for every
    // other cause.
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
      TransformEvent.SuccessResponse(metadata, latency.milliseconds, request.kind, phase, sessionId)
    )
  }
}

/**
 * The AIDA back end's transforms: custom transforms and document-element transforms through [model], each call
 * reported as metrics; what the user did with the results goes back to the service as client events.
 */
class AidaTransformService(model: Model, private val client: () -> AidaClient?) : TransformService {
  /**
   * Both delegates share the same model and are built once per service; requests are routed to
   * them by their sealed type.
   */
  private val customTransforms = AidaCustomTransforms(model)
  private val documentTransforms = AidaDocumentTransforms(model)

  /**
   * Every feature is supported except slash commands.
   */
  override fun supportsFeature(feature: TransformService.Feature): Boolean =
    feature != TransformService.Feature.SLASH_COMMAND

  /**
   * A new random session id starts here; refine and regenerate reuse the id stored on the previous
   * result.
   */
  override suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult> =
    run(request, TransformEvent.Phase.INITIAL_TRANSFORM, UUID.randomUUID().toString()) {
      when (request) {
        is TransformRequest.CustomTransform -> customTransforms.transform(request, project)
        is TransformRequest.DocumentElement -> documentTransforms.transform(request, project)
      }
    }

  override suspend fun refine(query: String, previousResult: TransformResult): Result<TransformResult> =
    run(previousResult.originalRequest, TransformEvent.Phase.REFINE, previousResult.sessionId()) {
      when (val request = previousResult.originalRequest) {
        is TransformRequest.CustomTransform -> customTransforms.refine(query, previousResult, request)
        is TransformRequest.DocumentElement -> documentTransforms.refine(query, previousResult, request)
      }
    }

  override suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> =
    run(previousResult.originalRequest, TransformEvent.Phase.REGENERATE, previousResult.sessionId()) {
      when (val request = previousResult.originalRequest) {
        is TransformRequest.CustomTransform -> customTransforms.regenerate(previousResult, request)
        is TransformRequest.DocumentElement -> documentTransforms.regenerate(previousResult, request)
      }
    }

  private suspend fun run(
    request: TransformRequest,
    phase: TransformEvent.Phase,
    sessionId: String,
    transform: suspend () -> TransformResult,
  ): Result<TransformResult> {
    // The request is logged before the clock starts, so the reported latency covers only the
    // transform itself, in wall-clock milliseconds.
    request.reportRequest(phase, sessionId)
    val start = System.currentTimeMillis()
    val result =
      try {
        // Tagging the result with the session id lets `sessionId()` and `reportSession` link later
        // calls and events back to this session.
        Result.success(transform().also { it.putUserData(SESSION_ID, sessionId) })
      } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally rather than being wrapped as a
        // failed `Result`; in that case no response metric is logged.
        throw e
      } catch (e: Exception) {
        Result.failure(e)
      }
    result.reportResponse(request, phase, System.currentTimeMillis() - start, sessionId)
    return result
  }

  /**
   * Each result of the session in the order it was made: shown, accepted or (shown, never accepted) rejected, as
   * metrics; impressions and acceptances also go to the service.
   */
  override fun reportSession(transformSessionReport: TransformSessionReport) {
    // Results are processed oldest first: sorting by descending elapsed time puts the
    // earliest-created request at index 0, which `getPhase` treats as the initial transform.
    // Results with no events are dropped first.
    val metricsReporter = MetricsReporter.getInstance()
    transformSessionReport.events.entries
      .filter { it.value.isNotEmpty() }
      .sortedByDescending { (result, _) -> result.originalRequest.creationTimeMark.elapsedNow() }
      .forEachIndexed { index, (result, events) ->
        val metadata = result.metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE
        val sessionId = result.getUserData(SESSION_ID)
        // The phase comes from the first event as stored, before the events are sorted below.
        val phase = getPhase(events.first(), isFirst = index == 0)
        for (event in events.sorted()) {
          // The client is fetched again for each event, and the event is skipped when none is
          // available; metrics are logged either way.
          client()?.registerClientEvent(AidaProtoUtils.registerGenerateCodeClientEvent(event))
          metricsReporter.logTransformEvent(
            when (event) {
              is TransformResultEvent.Display -> TransformEvent.TransformShown(metadata, result.originalRequest.kind, phase, sessionId)
              else -> TransformEvent.TransformAccepted(metadata, result.originalRequest.kind, phase, sessionId)
            }
          )
        }
        // A result that was only displayed, with no other event, also counts as rejected.
        if (events.none { it !is TransformResultEvent.Display }) {
          metricsReporter.logTransformEvent(TransformEvent.TransformRejected(metadata, result.originalRequest.kind, phase, sessionId))
        }
      }
  }

  /** What a refine or regenerate needs from an earlier result. */
  data class AidaTransformData(
    val project: Project,
    val userQuery: String,
    val generatedContent: String,
    val fileContext: FileContext,
    val history: Prompt?,
  )

  companion object {
    val AIDA_TRANSFORM_DATA: Key<AidaTransformData> = Key.create("AIDA_TRANSFORM_DATA")
    private val SESSION_ID: Key<String> = Key.create("AIDA_TRANSFORM_SESSION_ID")

    /**
     * When a result carries no session id, a new random one is created on each call, so calls made
     * without a stored id are not linked.
     */
    private fun TransformResult.sessionId() = getUserData(SESSION_ID) ?: UUID.randomUUID().toString()

    /** The path of [file] relative to the project folder, or its name when it lies elsewhere. */
    fun relativePathOrFileName(file: VirtualFile, project: Project): String {
      // The trailing slash is trimmed and then re-added in the check, so a base of "/home/p" turns
      // "/home/p/app/A.kt" into "app/A.kt". A sibling folder such as "/home/pp/A.kt" yields just
      // "A.kt".
      val base = project.basePath?.trimEnd('/') ?: return file.name
      return if (file.path.startsWith("$base/")) file.path.removePrefix("$base/") else file.name
    }
  }
}
