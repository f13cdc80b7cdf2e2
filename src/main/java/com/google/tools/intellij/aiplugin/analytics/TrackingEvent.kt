/*
 * Builds one analytics event for a single action as a string-to-string metadata map plus an
 * optional project ID and trace ID, filled through chained add and set calls that each return the
 * same instance. Companion helpers pull timing, server context and trace values out of HTTP
 * response headers, and addCompletionCommonMetricsMetadata fans one metadata object out into those
 * helpers. Every write goes through addMetadata into one map, so a later write to the same key
 * replaces an earlier one. ping records the action for survey activation, then hands the action,
 * the current user email, the project ID, the map and the trace ID to the sender; nothing is
 * cleared afterwards.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails
import com.google.cloud.tools.intellij.analytics.SendsEvents
import com.google.cloud.tools.intellij.analytics.UsageTrackerBase
import com.google.tools.intellij.aiplugin.hats.HatsActivationManager
import com.google.tools.intellij.aiplugin.oauth.AiPluginLoginService
import com.google.tools.intellij.aiplugin.util.HttpCodeToGrpcStatusMapper
import com.intellij.openapi.diagnostic.Logger
import java.util.regex.Pattern

class TrackingEvent(private val eventSender: SendsEvents, private val action: String) : UsageTrackerBase.PingsAnalytics {
  companion object {
    private val logger = Logger.getInstance("AiPluginTrackingEvent")
    /**
     * Starts from the exception's simple class name, or the unknown-reason constant for anonymous
     * classes. For a JSON response error it appends the HTTP code, its mapped gRPC status and,
     * when error details exist, the domain and reason of the first detail entry, e.g.
     * "GoogleJsonResponseException 404 <status> domain/reason".
     */
    private fun toFailureReason(t: Throwable): String {
      val errorName = t::class.simpleName ?: AiPluginTracking.METADATA_FAILURE_REASON_UNKNOWN
      return when (t) {
        is GoogleJsonResponseException -> {
          val status = HttpCodeToGrpcStatusMapper.map(t.statusCode)
          val statusStr = if (t.details != null && t.details.details != null) {
            " ${t.details.details[0].get("domain") ?: "UNKNOWN_DOMAIN"}/${t.details.details[0].get("reason") ?: "UNKNOWN_REASON"}"
          }
          else {
            ""
          }
          "$errorName ${t.statusCode} $status${statusStr}"
        }
        else -> errorName
      }
    }

    /**
     * Returns the digits after the dur parameter of the matching Server-Timing entry, e.g.
     * "gfet4t7; dur=123" yields "123". A missing header stringifies to "null", which does not
     * match, so the result is null.
     */
    private fun getT4t7Time(headers: HttpHeaders): String? {
      val gfet4t7Regex = Pattern.compile("gfet4t7; *dur=(\\d+)")
      val serverTimingHeader = headers["Server-Timing"].toString()
      val matcher = gfet4t7Regex.matcher(serverTimingHeader)
      if (matcher.find()) {
        return matcher.group(1)
      }
      return null
    }

    /**
     * A header value may arrive as a list, in which case its first element is used; any other
     * value falls back to its string form.
     */
    private fun getServerContext(headers: HttpHeaders): String? {
      val serverContextHeader = headers["x-cloudaicompanion-server-context"] ?: return null
      return (serverContextHeader as? List<*>)?.first() as String?
             ?: serverContextHeader.toString()
    }

    /**
     * Uses the same list-or-scalar extraction as getServerContext, but is public so callers can
     * read the trace ID without building an event.
     */
    fun getTraceId(headers: HttpHeaders): String? {
      // "x-cloudaicompanion-trace-id" -- HTTP Header key
      val traceIdHeader = headers["x-cloudaicompanion-trace-id"] ?: return null
      return (traceIdHeader as? List<*>)?.first() as String?
             ?: traceIdHeader.toString()
    }


    val ServerProcessingDetails.isAutomaticGeneration: Boolean
      get() = cm == "GENERATION"
  }

  /**
   * Keys are AiPluginTracking metadata constants and hold one value each.
   */
  private val metadataMap = mutableMapOf<String, String>()
  private var projectId: String? = null
  private var traceId: String? = null

  /**
   * The user email is read from the login service when the event is sent, not when it is
   * constructed.
   */
  override fun ping() {
    HatsActivationManager.getInstance().recordActionInBackground(action)
    logger.debug("Sending event: aiplugin_intellij, $action, $metadataMap")
    eventSender.sendEvent("aiplugin_intellij", action, AiPluginLoginService.getInstance().email, projectId, metadataMap, traceId)
  }

  /**
   * Writes session index, completion index and language under the older key names;
   * addCompletionCommonMetricsMetadata writes the V2 equivalents.
   */
  fun addCompletionCommonMetadata(language: String, sessionIndex: String, completionIndex: String): TrackingEvent =
    addMetadata(AiPluginTracking.METADATA_AI_COMPANION_IDE_SESSION_INDEX, sessionIndex)
      .addMetadata(AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_INDEX, completionIndex)
      .addMetadata(AiPluginTracking.METADATA_AI_COMPANION_LANGUAGE, language)

  fun addFailureReason(t: Throwable): TrackingEvent {
    addMetadata(AiPluginTracking.METADATA_FAILURE_REASON, toFailureReason(t))
    return this
  }

  /**
   * The same value goes under both the older and the V2 timing key; null headers or a header with
   * no match add nothing.
   */
  fun addTimingMetadata(headers: HttpHeaders?): TrackingEvent {
    headers?.let {
      getT4t7Time(headers)?.let { t4t7time ->
        addMetadata(AiPluginTracking.METADATA_AI_COMPANION_INLINE_COMPLETION_SERVER_TIMING_T4T7, t4t7time)
        addMetadata(AiPluginTracking.METADATA_SERVER_TIMING_T4T7_V2, t4t7time)
      }
    }
    return this
  }

  /**
   * Only a trace ID that was found reaches setTraceId, so a missing header leaves the trace-id-set
   * flag unwritten rather than writing "false".
   */
  fun addTraceId(headers: HttpHeaders?): TrackingEvent {
    headers?.let {
      val traceId = getTraceId(headers)
      if (traceId != null) {
        setTraceId(traceId)
      }
    }
    return this
  }

  /**
   * Like the timing values, the server context is stored under both the older and the V2 key, and
   * nothing is added when it is absent.
   */
  fun addServerContext(headers: HttpHeaders?): TrackingEvent {
    headers?.let {
      getServerContext(headers)?.let { serverContext ->
        addMetadata(AiPluginTracking.METADATA_AI_COMPANION_INLINE_COMPLETION_SERVER_CONTEXT, serverContext)
        addMetadata(AiPluginTracking.METADATA_SERVER_CONTEXT_V2, serverContext)
      }
    }
    return this
  }

  /**
   * The automatic-generation flag is written whenever details are present, while r is stored under
   * both rag status keys only when it is non-null.
   */
  fun addProcessingDetails(processingDetails: ServerProcessingDetails?): TrackingEvent {
    processingDetails?.let {
      addMetadata(AiPluginTracking.METADATA_AUTOMATIC_GENERATION, processingDetails.isAutomaticGeneration.toString())
    }
    processingDetails?.r?.let {
      addMetadata(AiPluginTracking.METADATA_RAG_STATUS, processingDetails.r)
      addMetadata(AiPluginTracking.METADATA_RAG_STATUS_V2, processingDetails.r)
    }
    return this
  }

  /**
   * The trace ID is applied only when the chat metadata carries one, but the project ID is always
   * overwritten, even with null.
   */
  fun addChatMetadata(chatMetadata: ChatMetadata): TrackingEvent {
    chatMetadata.traceId?.let { setTraceId(it) }
    addMetadata(AiPluginTracking.METADATA_INCLUDED_CODE, chatMetadata.includedCode.toString())
    addMetadata(AiPluginTracking.METADATA_AI_COMPANION_CITATIONS_COUNT, chatMetadata.citationCount.toString())
    chatMetadata.detectedIntent?.let {
      addMetadata(AiPluginTracking.METADATA_DETECTED_INTENT, it)
    }
    return setProjectId(chatMetadata.gcpProject)
  }

  fun addCompletionCitationMetadata(citationMetadata: CompletionCitationMetricsMetadata): TrackingEvent {
    addMetadata(AiPluginTracking.METADATA_CITATIONS_COUNT_V2, citationMetadata.citationCount.toString())
    addMetadata(AiPluginTracking.METADATA_PROMPT_CITATION_COUNT_V2, citationMetadata.promptCitationCount.toString())
    addMetadata(AiPluginTracking.METADATA_CITATIONS_COUNT_V2, citationMetadata.citationCount.toString())
    addMetadata(AiPluginTracking.METADATA_PROMPT_CITATION_COUNT_V2, citationMetadata.promptCitationCount.toString())

    return this
  }

  /**
   * Sets the project ID first, then routes the response headers, processing details and citation
   * data through their helpers, skipping each one that is null, before writing the plain V2
   * fields.
   */
  fun addCompletionCommonMetricsMetadata(metadata: CompletionCommonMetricsMetadata): TrackingEvent {
    setProjectId(metadata.projectId)
    if (metadata.responseHeader != null) {
      addTimingMetadata(metadata.responseHeader)
      addServerContext(metadata.responseHeader)
      addTraceId(metadata.responseHeader)
    }
    if (metadata.processingDetails != null) {
      addProcessingDetails(metadata.processingDetails)
    }
    if (metadata.citationMetadata != null) {
      addCompletionCitationMetadata(metadata.citationMetadata)
    }
    addMetadata(AiPluginTracking.METADATA_COMPLETION_INDEX_V2, metadata.completionIndex)
    // With the complete-code method value and details whose isAutomaticGeneration is true, this
    // stores the automatic-generation method value instead.
    addMetadata(AiPluginTracking.METADATA_COMPLETION_METHOD_V2, getEffectiveCompletionMethod(metadata.completionMethod, metadata.processingDetails))
    addMetadata(AiPluginTracking.METADATA_LANGUAGE_V2, metadata.language)
    addMetadata(AiPluginTracking.METADATA_IDE_SESSION_INDEX_V2, metadata.ideSessionIndex)
    addMetadata(AiPluginTracking.METADATA_FROM_CACHE_V2, metadata.fromCache.toString())

    addMetadata(AiPluginTracking.METADATA_CONFIG_USE_CLOUDCODE_API_V2, metadata.configUseCloudCodeApi.toString())
    return this
  }

  /**
   * Only the complete-code method is rewritten; any other method, or null details, passes through
   * unchanged.
   */
  private fun getEffectiveCompletionMethod(completionMethod: String,
                                           processingDetails: ServerProcessingDetails?): String =
    if (completionMethod == AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_COMPLETE_CODE && processingDetails != null && processingDetails.isAutomaticGeneration) {
      AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_AUTOMATIC_GENERATION
    }
    else {
      completionMethod
    }

  /**
   * Single write point for the map; an existing key is overwritten.
   */
  fun addMetadata(key: String, value: String): TrackingEvent {
    metadataMap[key] = value
    return this
  }

  /**
   * Null and empty tier IDs are skipped, so the key is left absent instead of being stored empty.
   */
  fun addTierId(tierId: String?): TrackingEvent {
    if (!tierId.isNullOrEmpty()) {
      addMetadata(AiPluginTracking.METADATA_TIER_ID, tierId)
    }
    return this
  }

  fun setProjectId(projectId: String?): TrackingEvent {
    this.projectId = projectId
    return this
  }

  /**
   * A null or blank ID records "false" but leaves any earlier stored traceId in place, so the flag
   * and the field can disagree after such a call.
   */
  fun setTraceId(traceId: String?): TrackingEvent {
    if (traceId.isNullOrBlank()) {
      addMetadata(AiPluginTracking.METADATA_TRACE_ID_SET, "false")
    } else {
      this.traceId = traceId
      addMetadata(AiPluginTracking.METADATA_TRACE_ID_SET, "true")
    }
    return this
  }
}
