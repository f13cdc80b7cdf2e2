/*
 * Adapts the Studio completion-model interface to a code-generation backend. complete() builds a
 * CompletionGenerationRequest from the IDE request and runs it. It drops suggestions without
 * content and turns the rest into samples with citations, plus a metadata record. Each call reads
 * the IDE session index and advances a shared completion counter, then reports success or failure
 * with elapsed time to usage tracking. Failures are also sent to the backend logger with a trace
 * ID and converted into a model error, which may appear in an editor banner.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.SmlCodeCompletionSample
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.mimetype.isText
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails
import com.google.api.services.cloudcode_pa.v1internal.model.Suggestion
import com.google.common.base.Stopwatch
import com.google.tools.intellij.aiplugin.analytics.AiPluginIdeSessionTracking
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking
import com.google.tools.intellij.aiplugin.analytics.CompletionCitationMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.CompletionCommonMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.feedback.AiPluginBackendLogger
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.quota.QuotaService
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow

class AiPluginCompletionModel : CompletionModel {
  companion object {
    /**
     * isSupportedLanguage checks the base() of a mime type against this set, so these are accepted
     * in addition to every type that isText() already admits.
     */
    val supportedLanguages: Set<MimeType> =
      setOf(
        MimeType.DART,
        MimeType.BATCH,
        MimeType.POWERSHELL,
        MimeType.SHELL,
        MimeType.SWIFT,
        MimeType.XSL,
      )

    /**
     * Stores a sample's position within the filtered suggestion list, attached to each sample as
     * user data when the response is built.
     */
    val RESPONSE_RECEIVED_INDEX: Key<Int> =
      Key.create<Int>(
        "AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX"
      )
  }

  private val logger = Logger.getInstance(AiPluginCompletionModel::class.java)
  private val backendLogger = AiPluginBackendLogger.INSTANCE
  /**
   * Exposes the quota service's own flow, so quota changes reach callers without this class
   * tracking them.
   */
  override val quotaStatus: StateFlow<CompletionModel.QuotaStatus> =
    QuotaService.instance.quotaStatus

  /** Check language is allowed for Completion production. */
  override fun isSupportedLanguage(mimeType: MimeType): Boolean =
    mimeType.isText() || supportedLanguages.contains(mimeType.base())

  /**
   * Requests suggestions for [req] and reports the outcome to usage tracking. Returns an empty
   * response when the request is cancelled, fails or yields no suggestion with content.
   */
  override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse {
    val sessionIdx = service<AiPluginIdeSessionTracking>().ideSessionIndex.toString()

    // The counter advances on every call, including calls that later return empty or fail, so
    // completion indexes seen in tracking can have gaps.
    val completionIdx = service<AiPluginCompletionIndexCounter>().incrementAndGet().toString()

    // Started before the request is built, so the reported elapsed time covers request creation as
    // well as the backend call.
    val stopwatch = Stopwatch.createStarted()
    val completionGenerationRequest = CompletionGenerationRequest.createForRequest(req)
    val language = req.mimeType.displayName().lowercase()
    val completionCommonMetricsMetadata =
      CompletionCommonMetricsMetadata(
        projectId = completionGenerationRequest.gcpProject,
        completionIndex = completionIdx,
        completionMethod = completionGenerationRequest.completionMethod,
        language = language,
        ideSessionIndex = sessionIdx,
        processingDetails = null,
        responseHeader = null,
        citationMetadata = null,
      )

    try {
      val suggestionsWithMetadata = completionGenerationRequest.executeAndGetSuggestions()
      // Suggestions with null content are dropped here, and only this filtered list feeds the
      // samples, counts, metadata and tracking below.
      val filteredSuggestions = suggestionsWithMetadata.suggestions.filter { it.content != null }

      // An empty result returns without any success or failure tracking event.
      if (filteredSuggestions.isEmpty()) {
        return SmlCodeCompletionResponse.EMPTY
      }

      // Indexes count positions in the filtered list, so with three returned suggestions where the
      // second has null content, the samples get indexes 0 and 1. A missing score becomes 0.
      val samples =
        filteredSuggestions.mapIndexed { idx, it ->
          SmlCodeCompletionSample(
              it.content,
              it.score ?: 0f,
              buildCitationsList(it),
              idx,
            )
            .apply { putUserData(RESPONSE_RECEIVED_INDEX, idx) }
        }

      // Citation counts sum over the filtered suggestions, with null lists counted as zero: lists
      // of 2 and null give citationCount 2.
      val successCompletionMetricsMetadata =
        completionCommonMetricsMetadata.copy(
          processingDetails = suggestionsWithMetadata.processingDetails,
          responseHeader = suggestionsWithMetadata.httpHeaders,
          citationMetadata =
            CompletionCitationMetricsMetadata(
              citationCount = filteredSuggestions.sumOf { it.citations?.size ?: 0 },
              promptCitationCount = filteredSuggestions.sumOf { it.promptCitations?.size ?: 0 },
            ),
        )
      // Carries the request, indexes, headers and kept suggestions with the response, so later
      // handling of the chosen sample can refer back to this call.
      val metadata =
        CompleteCodeMetadata(
          request = completionGenerationRequest,
          sessionIndex = sessionIdx,
          completionIndex = completionIdx,
          responseHeaders = suggestionsWithMetadata.httpHeaders,
          processingDetails = suggestionsWithMetadata.processingDetails,
          suggestions = filteredSuggestions,
          metricsMetadata = successCompletionMetricsMetadata,
        )

      // completedLength is the number of kept suggestions, not a text length.
      UsageTrackerService.instance.trackLsInlineCompletionSuccess(
        metadata = successCompletionMetricsMetadata,
        elapsedTime = stopwatch.elapsed(),
        completedLength = filteredSuggestions.size,
      )

      return SmlCodeCompletionResponse(samples, metadata)
    } catch (e: CancellationException) {
      // The cancellation catch must come before the Throwable catch, so a cancelled request is
      // only logged at debug level with no notification or failure tracking.
      logger.debug("Complete code request was cancelled by the client")
    } catch (t: Throwable) {
      logger.warn("Complete code request failed", t)
      // A trace ID is read only from a GoogleJsonResponseException with headers. Any other
      // throwable, or a null result from getTraceId, gives "none".
      val traceId =
        if (t is GoogleJsonResponseException) t.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"
        else "none"
      backendLogger.warn("Complete code failed, trace ID: $traceId", t)

      // The error source is picked from the completion method, so the handler can tell
      // complete-code failures from generate-code ones.
      val modelError =
        ModelProvider.activeModelProvider()
          .errorHandler
          .convertExceptionToModelError(t, getErrorSource(completionGenerationRequest.completionMethod))

      // The banner is shown only when the handler maps the throwable to a non-null model error.
      modelError?.let { AiPluginNotificationService.instance.notifyErrorInEditorBanner(modelError) }

      // Failure tracking uses the common metadata, whose processing details, header and citation
      // fields are still null because no response was received.
      UsageTrackerService.instance.trackLsInlineCompletionFailure(
        metadata = completionCommonMetricsMetadata,
        elapsedTime = stopwatch.elapsed(),
        throwable = t,
      )
    }
    // Reached only after one of the catches, since the try block returns on both of its own paths.
    return SmlCodeCompletionResponse.EMPTY
  }

  data class CompleteCodeMetadata(
    val request: CompletionGenerationRequest,
    val sessionIndex: String,
    val completionIndex: String,
    val responseHeaders: HttpHeaders,
    val processingDetails: ServerProcessingDetails?,
    val suggestions: List<Suggestion>,
    val metricsMetadata: CompletionCommonMetricsMetadata,
  )

  private fun buildCitationsList(suggestion: Suggestion): List<Citation> = buildList {
    addAll(RecitationUtils.buildCitationsList(suggestion.citations))
    addAll(RecitationUtils.buildPromptCitationsList(suggestion.promptCitations))
  }

  /**
   * Any completion method other than the two tracking constants maps to Unknown.
   */
  private fun getErrorSource(completionMethod: String): ErrorHandler.ErrorSource {
    return when (completionMethod) {
      AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_COMPLETE_CODE -> ErrorHandler.ErrorSource.CompleteCode
      AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_GENERATE_CODE -> ErrorHandler.ErrorSource.GenerateCode
      else -> ErrorHandler.ErrorSource.Unknown
    }
  }
}
