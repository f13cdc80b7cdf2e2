/*
 * Each track method builds a TrackingEvent bound to this service, attaches metadata and pings it.
 * sendEvent, the SendsEvents entry point, drops the event when tracking is off and otherwise
 * queues it with its project. sendLoggedEvents later drains that queue and uploads one batch per
 * project on the injected coroutine scope. The concurrent queue is the only state these paths
 * share, so events can be logged from any thread while an upload is draining it.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.google.api.services.cloudcode_pa.v1internal.model.RecordCodeAssistMetricsRequest
import com.google.cloud.tools.intellij.analytics.SendsEvents
import com.google.cloud.tools.intellij.analytics.UsageTrackerBase
import com.google.cloud.tools.intellij.analytics.firelog.HatsResponse
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking as T
import com.google.tools.intellij.aiplugin.feedback.AiPluginBackendLogger
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the back end's usage events and logs them, when the user allows tracking, for the metrics log scheduler to send
 * to the service's recordCodeAssistMetrics with the installation id.
 */
@Service
class UsageTrackerService(private val coroutineScope: CoroutineScope) : UsageTrackerBase(), SendsEvents {
  companion object {
    /**
     * This is an application-level service. IntelliJ creates it once and injects the coroutine
     * scope used for uploads.
     */
    @JvmStatic fun getInstance(): UsageTrackerService = service()

    // Named apart on the JVM: the getter would clash with getInstance().
    @get:JvmName("instance") val instance: UsageTrackerService get() = getInstance()
  }

  /**
   * Every event is built against this service as its SendsEvents sink.
   */
  private fun event(action: String) = TrackingEvent(this, action)

  /**
   * Adds the duration in whole milliseconds only when one is given. For example, 1.75 s becomes
   * "1750", and null adds no key.
   */
  private fun TrackingEvent.duration(d: Duration?) = apply { d?.let { addMetadata(T.METADATA_DURATION_MS, it.toMillis().toString()) } }

  /** The metrics logged since the last upload, each with its project. */
  private val logged = ConcurrentLinkedQueue<Pair<String?, Map<String, Any>>>()

  /**
   * Only queues the event; nothing reaches the network until sendLoggedEvents runs.
   */
  override fun sendEvent(category: String, action: String, email: String?, projectId: String?, metadata: Map<String, String>, traceId: String?) {
    val tracking = service<UsageTrackingManagementService>()
    // The setting is checked at log time. Events queued before tracking was turned off stay queued
    // and are still uploaded.
    if (!tracking.isTrackingEnabled()) return
    // installationId is attached to every metric, while traceId is added only when it is known.
    val metric = mutableMapOf<String, Any>("category" to category, "action" to action, "metadata" to metadata, "installationId" to tracking.getInstallationId())
    traceId?.let { metric["traceId"] = it }
    // A null projectId is kept and forms its own group at upload.
    logged += projectId to metric
  }

  /** One recordCodeAssistMetrics call per project for what was logged. */
  override fun sendLoggedEvents() {
    // Polls until the queue is empty instead of copying it. An event logged concurrently therefore
    // lands in this batch or the next one, and is never taken twice.
    val batch = generateSequence { logged.poll() }.toList()
    // groupBy keeps first-seen order. For example, events for A, B, A give two calls: A with two
    // metrics and B with one.
    for ((projectId, metrics) in batch.groupBy({ it.first }, { it.second })) {
      // Each project's call runs in its own coroutine, so one failure does not stop the others.
      // The batch has already left the queue, so a failed call's metrics are logged as a warning
      // and dropped.
      coroutineScope.launch {
        runCatching {
          AiPluginApi.getInstance().recordCodeAssistMetrics(
            RecordCodeAssistMetricsRequest().setProject(projectId).setMetadata(PluginInfoUtil.buildClientMetadata()).setMetrics(metrics)
          )
        }.onFailure { AiPluginBackendLogger.INSTANCE.warn("RecordCodeAssistMetrics failed", it) }
      }
    }
  }

  // Completion and transform.
  fun trackInlineCompletionOffered(
    metadata: CompletionCommonMetricsMetadata,
    completionMode: String,
    resultCount: Int,
    latency: Duration?,
    shownDuration: Duration?,
    errorMessage: String? = null,
    slashCommand: String? = null,
  ) = event(T.AI_COMPANION_INLINECOMPLETION_OFFERED).addCompletionCommonMetricsMetadata(metadata)
    .addMetadata(T.METADATA_AI_COMPANION_COMPLETION_MODE, completionMode)
    .addMetadata(T.METADATA_RESULT_COUNT, resultCount.toString())
    .duration(latency)
    .apply {
      // The shown duration is sent in milliseconds like the latency. Each null optional argument
      // adds no key.
      shownDuration?.let { addMetadata(T.METADATA_DURATION_SHOWN, it.toMillis().toString()) }
      errorMessage?.let { addMetadata(T.METADATA_FAILURE_REASON, it) }
      slashCommand?.let { addMetadata("slash_command", it) }
    }.ping()

  fun trackInlineCompletionOfferedResponse(
    metadata: CompletionCommonMetricsMetadata,
    suggestion: CompletionSuggestionMetricsMetadata,
    completionMode: String,
  ) = event(T.AI_COMPANION_INLINECOMPLETION_OFFERED_RESPONSE).addCompletionCommonMetricsMetadata(metadata)
    .suggestion(suggestion).addMetadata(T.METADATA_AI_COMPANION_COMPLETION_MODE, completionMode).ping()

  /**
   * Each optional argument adds its metadata key only when it is non-null.
   */
  fun trackInlineCompletionAccepted(
    metadata: CompletionCommonMetricsMetadata,
    suggestion: CompletionSuggestionMetricsMetadata,
    acceptedCharacterCount: Int?,
    acceptedLineCount: Int?,
    slashCommand: String? = null,
    isFullAccept: String? = null,
  ) = event(T.AI_COMPANION_INLINECOMPLETION_ACCEPTED).addCompletionCommonMetricsMetadata(metadata).suggestion(suggestion)
    .apply {
      acceptedCharacterCount?.let { addMetadata(T.METADATA_AI_COMPANION_PARTIALLY_ACCEPTED_CHAR, it.toString()) }
      acceptedLineCount?.let { addMetadata(T.METADATA_AI_COMPANION_PARTIALLY_ACCEPTED_LINES, it.toString()) }
      slashCommand?.let { addMetadata("slash_command", it) }
      isFullAccept?.let { addMetadata("full_accept", it) }
    }.ping()

  /**
   * The score is added only when present. Response size, lines and received index are always sent.
   */
  private fun TrackingEvent.suggestion(s: CompletionSuggestionMetricsMetadata) = apply {
    s.score?.let { addMetadata(T.METADATA_SCORE, it.toString()) }
    addMetadata(T.METADATA_AI_COMPANION_RESPONSE_SIZE, s.responseSize.toString())
    addMetadata(T.METADATA_AI_COMPANION_RESPONSE_LINES, s.responseLines.toString())
    addMetadata(T.METADATA_AI_COMPANION_RESPONSE_RECEIVED_INDEX, s.responseReceivedIndex.toString())
  }

  /**
   * The result count is the larger of completed length and workspace change count. For example,
   * 120 and 3 give "120".
   */
  fun trackLsInlineCompletionSuccess(
    metadata: CompletionCommonMetricsMetadata,
    elapsedTime: Duration,
    completedLength: Int = 0,
    workspaceChangesCount: Int = 0,
    detectedIntent: String? = null,
  ) = event(T.LS_INLINECOMPLETION).addCompletionCommonMetricsMetadata(metadata).duration(elapsedTime)
    .addMetadata(T.METADATA_RESULT_COUNT, maxOf(completedLength, workspaceChangesCount).toString())
    .apply { detectedIntent?.let { addMetadata(T.METADATA_AI_COMPANION_DETECTED_INTENT, it) } }.ping()

  /**
   * Uses the same LS_INLINECOMPLETION action as the success event and is told apart by the added
   * failure reason.
   */
  fun trackLsInlineCompletionFailure(
    metadata: CompletionCommonMetricsMetadata,
    elapsedTime: Duration,
    throwable: Throwable,
    detectedIntent: String? = null,
  ) = event(T.LS_INLINECOMPLETION).addCompletionCommonMetricsMetadata(metadata).duration(elapsedTime).addFailureReason(throwable)
    .apply { detectedIntent?.let { addMetadata(T.METADATA_AI_COMPANION_DETECTED_INTENT, it) } }.ping()

  // Chat.
  fun trackConversationOffered(metadata: ChatMetadata, latency: kotlin.time.Duration) =
    event(T.AI_COMPANION_CONVERSATION_OFFERED).addChatMetadata(metadata)
      .addMetadata(T.METADATA_DURATION_MS, latency.inWholeMilliseconds.toString()).ping()

  /**
   * Shares the offered action with trackConversationOffered. It carries a failure reason instead
   * of a latency.
   */
  fun trackConversationOfferedFailure(metadata: ChatMetadata, t: Throwable) =
    event(T.AI_COMPANION_CONVERSATION_OFFERED).addChatMetadata(metadata).addFailureReason(t).ping()

  /**
   * The feedback value itself is used as the event's action name.
   */
  fun trackFeedbackValue(value: String, metadata: ChatMetadata) = event(value).addChatMetadata(metadata).ping()

  // Onboarding.
  private fun onboarding(action: String, tierId: String?, elapsed: Duration?) = event(action).addTierId(tierId).duration(elapsed)

  /**
   * onboarding tags each step with the tier id and elapsed time, so the step methods differ only
   * in their action.
   */
  fun trackOnboardingCall(tierId: String?, elapsed: Duration) = onboarding(T.AI_COMPANION_ONBOARDING_ONBOARD_CALL, tierId, elapsed).ping()

  fun trackOnboardingCallPoll(tierId: String?, elapsed: Duration) = onboarding(T.AI_COMPANION_ONBOARDING_ONBOARD_CALL_POLL, tierId, elapsed).ping()

  fun trackOnboardingCallCompleted(tierId: String?, elapsed: Duration) =
    onboarding(T.AI_COMPANION_ONBOARDING_ONBOARD_CALL_COMPLETED, tierId, elapsed).ping()

  /**
   * Uses the same action as the completed event and is distinguished by the failure reason.
   */
  fun trackOnboardingCallCompletedFailure(tierId: String?, elapsed: Duration, e: Exception) =
    onboarding(T.AI_COMPANION_ONBOARDING_ONBOARD_CALL_COMPLETED, tierId, elapsed).addFailureReason(e).ping()

  fun trackOnboardingCallRetry() = event(T.AI_COMPANION_ONBOARDING_ONBOARD_CALL_RETRY).ping()

  fun trackOnboardingEnd(userTierId: String?) = event(T.AI_COMPANION_ONBOARDING_END).addTierId(userTierId).ping()

  fun trackOnboardingLoadCodeAssistant(tierId: String?, elapsed: Duration) =
    onboarding(T.AI_COMPANION_ONBOARDING_LOAD_CODE_ASSIST, tierId, elapsed).ping()

  /**
   * No tier is known when loading fails, so a null tier id is passed.
   */
  fun trackOnboardingLoadCodeAssistantFailure(elapsed: Duration, e: Exception) =
    onboarding(T.AI_COMPANION_ONBOARDING_LOAD_CODE_ASSIST, null, elapsed).addFailureReason(e).ping()

  // Other.
  fun sendInstallIdWipeoutPing() = event("cloudcode.installid.wipeout").ping()

  /**
   * Flattens the survey answers into metadata keys numbered by question. For example, a rating of
   * 4 for question 2 becomes rating_2 = "4". The caller's extra metadata is added last.
   */
  fun sendHatsPing(response: HatsResponse, extraHatsMetadata: Map<String, String>) = event(T.HATS_SURVEY_END).apply {
    addMetadata("hats_response_type", response.type.name)
    addMetadata("product_name", response.productName)
    response.surveyInstanceId?.let { addMetadata("survey_instance_id", it) }
    response.ratingResponses?.forEach { addMetadata("rating_${it.questionNumber}", it.rating.toString()) }
    response.openTextResponses?.forEach { addMetadata("text_${it.questionNumber}", it.text) }
    extraHatsMetadata.forEach { (k, v) -> addMetadata(k, v) }
  }.ping()
}
