/*
 * Converts the assistant's in-IDE events (chat, completion, code transform, configuration,
 * exclusion, geolocation, test scenario and prompt library) into AndroidStudioEvent builders and
 * passes them to UsageTracker. Each event type has a toProto extension that fills a
 * feature-specific proto. A per-feature wrapper then sets the matching EventKind and attaches that
 * proto to a fresh AndroidStudioEvent builder. Shared helpers map app enums to proto enums, turn a
 * MimeType into an EditorFileType and copy response metadata. ClearcutMetricsReporter at the end
 * dispatches each incoming event by subtype to its conversion and logs the result; nothing here
 * keeps state between calls.
 */
package com.android.studio.ml

import com.android.studio.ml.PromptLibraryEvent.PromptLibraryInvoke
import com.android.studio.ml.PromptLibraryEvent.PromptLibraryUpdate
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.commands.Command
import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.toProto
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.normalize
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.AndroidStudioEvent.Builder
import com.google.wireless.android.sdk.stats.EditorFileType
import com.google.wireless.android.sdk.stats.PromptLibraryEvent
import com.google.wireless.android.sdk.stats.SmlAiExcludeEvent
import com.google.wireless.android.sdk.stats.SmlChatBotEvent
import com.google.wireless.android.sdk.stats.SmlCompletionEvent
import com.google.wireless.android.sdk.stats.SmlConfigurationEvent
import com.google.wireless.android.sdk.stats.SmlResponseMetadata
import com.google.wireless.android.sdk.stats.SmlTransformEvent
import com.google.wireless.android.sdk.stats.TestScenarioEvent

import kotlin.time.Duration

import org.jetbrains.annotations.VisibleForTesting

/*
 * The functions in this file construct an AndroidStudioEvent for the corresponding studio events.
 */

@VisibleForTesting
fun CompletionEvent.CompletionAggregateEvent.toProto(): Builder {
  // Fills the aggregate payload with counts of completions shown and accepted, plus two interval
  // histograms: latencies, and how long shown-but-not-accepted completions stayed visible. Both
  // histograms go through the analytics toProto helper. A null mimeType ends as UNKNOWN in
  // languageToFileType.
  val eventBuilder =
    SmlCompletionEvent.CompletionAggregateEvent.newBuilder()
      .setModelId(modelId)
      .setTrigger(trigger.toProto())
      .setFileType(languageToFileType(mimeType))
      .setCompletionsShown(completionsShown)
      .setCompletionsAccepted(completionsAccepted)
      .setLatenciesMs(latencies.intervalHistogram.toProto())
      .setNotAcceptedShownDurationsMs(notAcceptedShownDurations.intervalHistogram.toProto())

  // setAggregate receives the builder, and generated protobuf code builds it at this call, so
  // later changes to eventBuilder would not reach the event.
  val event = SmlCompletionEvent.newBuilder().setAggregate(eventBuilder)

  // completionEventBuilder sets kind SML_COMPLETION_EVENT; request errors use a different kind and
  // do not pass through it.
  return completionEventBuilder(event)
}

/**
 * Request errors get their own EventKind and a dedicated payload instead of the SmlCompletionEvent
 * wrapper.
 */
@VisibleForTesting
fun CompletionEvent.CompletionRequestError.toProto(): Builder {
  val builder =
    AndroidStudioEvent.newBuilder()
      .setKind(AndroidStudioEvent.EventKind.SML_COMPLETION_REQUEST_ERROR)
  // smlCompletionRequestErrorBuilder is the nested builder owned by builder, so writes to
  // errorBuilder land in the returned event without a separate set call.
  val errorBuilder = builder.smlCompletionRequestErrorBuilder
  errorBuilder.modelId = modelId

  // The gRPC code is copied only when both status and its code are present; otherwise the field is
  // left at its unset default.
  status?.code?.value()?.let { errorBuilder.grpcErrorResponseCode = it }
  return builder
}

/**
 * The when has no else branch, so adding a Trigger value stops compilation until a proto mapping
 * is added here.
 */
private fun CompletionEvent.Trigger.toProto(): SmlCompletionEvent.CompletionAggregateEvent.Trigger =
  when (this) {
    CompletionEvent.Trigger.AUTOMATIC -> SmlCompletionEvent.CompletionAggregateEvent.Trigger.AUTOMATIC
    CompletionEvent.Trigger.USER -> SmlCompletionEvent.CompletionAggregateEvent.Trigger.USER
  }

/** Returns [AndroidStudioEvent.Builder] builder for event [SmlCompletionEvent] */
private fun completionEventBuilder(request: SmlCompletionEvent.Builder): Builder =
  AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_COMPLETION_EVENT)
    .setSmlCompletionEvent(request)

/**
 * A request event carries only the sizes of the context and the selection, not their text; the
 * response, shown, accepted and rejected conversions below use the same envelope with a different
 * payload.
 */
private fun TransformEvent.Request.toProto(): Builder {
  // run returns build(), so request is a finished message rather than a builder.
  val request = SmlTransformEvent.TransformRequest.newBuilder().run {
    contextLength = this@toProto.contextLength
    selectionLength = this@toProto.selectedLength
    build()
  }

  // Every transform conversion sets sessionId, transformKind and transformPhase alongside exactly
  // one payload field (request, response, shown, accepted or rejected).
  val builder =
    SmlTransformEvent.newBuilder()
      .apply {
        this.request = request
        this.sessionId = this@toProto.sessionId
        transformKind = this@toProto.kind.toProto()
        transformPhase = this@toProto.phase.toProto()
      }

  return transformEventBuilder(builder)
}

/**
 * No else branch: each TransformEvent.Kind needs an explicit proto counterpart for this to
 * compile.
 */
private fun TransformEvent.Kind.toProto() =
  when (this) {
    TransformEvent.Kind.CUSTOM -> SmlTransformEvent.TransformKind.CUSTOM
    TransformEvent.Kind.DOCUMENT -> SmlTransformEvent.TransformKind.DOCUMENT
  }

/**
 * Exhaustive like the kind mapping; a new phase must be added here before the code compiles.
 */
private fun TransformEvent.Phase.toProto() =
  when (this) {
    TransformEvent.Phase.REFINE -> SmlTransformEvent.TransformPhase.REFINE
    TransformEvent.Phase.REGENERATE -> SmlTransformEvent.TransformPhase.REGENERATE
    TransformEvent.Phase.INITIAL_TRANSFORM -> SmlTransformEvent.TransformPhase.INITIAL_TRANSFORM
  }

/**
 * Only EMPTY_RESPONSE, INVALID_FORMAT and BACKEND_ERROR have direct counterparts; every other
 * cause, including any added later, is reported as RUNTIME_EXCEPTION.
 */
private fun TransformEvent.ErrorCause.toProto() =
  when (this) {
    TransformEvent.ErrorCause.EMPTY_RESPONSE -> SmlTransformEvent.TransformError.FailureCause.EMPTY_RESPONSE
    TransformEvent.ErrorCause.INVALID_FORMAT -> SmlTransformEvent.TransformError.FailureCause.INVALID_FORMAT
    TransformEvent.ErrorCause.BACKEND_ERROR -> SmlTransformEvent.TransformError.FailureCause.BACKEND_ERROR
    else -> SmlTransformEvent.TransformError.FailureCause.RUNTIME_EXCEPTION
  }

/**
 * A failure fills the same response slot that SuccessResponse fills, but through the failure field
 * instead of result, so one event never carries both.
 */
private fun TransformEvent.ErrorResponse.toProto(): Builder {
  val error =
    SmlTransformEvent.TransformError.newBuilder().run {
      cause = this@toProto.cause.toProto()
      // Records only the name of the exception's class, with no message or stack trace.
      exceptionClassName = this@toProto.exceptionClass.name
      // statusCode is optional; when it is null the proto field stays unset.
      this@toProto.statusCode?.let { statusCode = it }

      build()
    }

  val errorResponse =
    SmlTransformEvent.TransformResponse.newBuilder().run {
      failure = error
      build()
    }

  return transformEventBuilder(
    SmlTransformEvent.newBuilder()
      .apply {
        response = errorResponse
        sessionId = this@toProto.sessionId
        transformKind = this@toProto.kind.toProto()
        transformPhase = this@toProto.phase.toProto()
      }
  )
}

/**
 * Success events carry the response metadata and the total latency.
 */
private fun TransformEvent.SuccessResponse.toProto(): Builder {
  val result =
    SmlTransformEvent.TransformResult.newBuilder().run {
      setMetadata(this@toProto.metadata.toProto())
      // inWholeMilliseconds truncates toward zero, so 1.9 ms is logged as 1 and anything under 1
      // ms as 0.
      latencyMs = this@toProto.latency.inWholeMilliseconds
      build()
    }

  val res =
    SmlTransformEvent.TransformResponse.newBuilder()
      .run {
        this.result = result
        build()
      }

  val builder =
    SmlTransformEvent.newBuilder()
      .apply {
        response = res
        sessionId = this@toProto.sessionId
        transformKind = this@toProto.kind.toProto()
        transformPhase = this@toProto.phase.toProto()
      }

  return transformEventBuilder(builder)
}

/**
 * Shown, accepted and rejected events each wrap only the response metadata, so they differ solely
 * in which payload field of SmlTransformEvent is set.
 */
private fun TransformEvent.TransformShown.toProto(): Builder {
  val shown =
    SmlTransformEvent.TransformShown.newBuilder()
      .apply { setMetadata(this@toProto.metadata.toProto()) }.build()

  return transformEventBuilder(
    SmlTransformEvent.newBuilder()
      .apply {
        sessionId = this@toProto.sessionId
        this.shown = shown
        transformKind = this@toProto.kind.toProto()
        transformPhase = this@toProto.phase.toProto()
      }
  )
}

/**
 * Same shape as the shown event, with the payload placed in accepted.
 */
private fun TransformEvent.TransformAccepted.toProto(): Builder {
  val accepted =
    SmlTransformEvent.TransformAccepted.newBuilder()
      .apply { setMetadata(this@toProto.metadata.toProto()) }.build()

  return transformEventBuilder(
    SmlTransformEvent.newBuilder()
      .apply {
        this.accepted = accepted
        sessionId = this@toProto.sessionId
        transformKind = this@toProto.kind.toProto()
        transformPhase = this@toProto.phase.toProto()
      }
  )
}

/**
 * Same shape again, with the payload placed in rejected.
 */
private fun TransformEvent.TransformRejected.toProto(): Builder {
  val rejected =
    SmlTransformEvent.TransformRejected.newBuilder()
      .apply { setMetadata(this@toProto.metadata.toProto()) }.build()

  return transformEventBuilder(
    SmlTransformEvent.newBuilder()
      .apply {
        this.rejected = rejected
        sessionId = this@toProto.sessionId
        transformKind = this@toProto.kind.toProto()
        transformPhase = this@toProto.phase.toProto()
      }
  )
}

/**
 * All six transform conversions end here, the only place that sets kind
 * SML_CODE_TRANSFORMATION_EVENT.
 */
private fun transformEventBuilder(eventBuilder: SmlTransformEvent.Builder): Builder {
  return AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_CODE_TRANSFORMATION_EVENT)
    .setSmlTransformEvent(eventBuilder)
}

/** Converts [ConfigurationEvent] to its SML configuration event proto. */
private fun ConfigurationEvent.toProto(): Builder {
  // Each setting is nullable and is copied only when non-null, so an event that reports one
  // setting leaves the others unset rather than writing false. Some names differ across the
  // mapping: onboardingStarted and onboardingCompleted feed botOnboardingStarted and
  // botOnboardingCompleted, and contextSharingEnabled feeds projectContextEnabled.
  val builder =
    SmlConfigurationEvent.newBuilder().apply {
      this@toProto.smlAvailable?.let { smlAvailable = it }
      onboardingStarted?.let { botOnboardingStarted = it }
      onboardingCompleted?.let { botOnboardingCompleted = it }
      this@toProto.transformEnabled?.let { transformEnabled = it }
      this@toProto.completionEnabled?.let { completionEnabled = it }
      contextSharingEnabled?.let { projectContextEnabled = it }
    }

  return configurationEventBuilder(builder)
}

/**
 * Wraps the SML configuration event in an [AndroidStudioEvent.Builder].
 *
 * @param configuration event proto
 * @return [AndroidStudioEvent.Builder]
 */
private fun configurationEventBuilder(configuration: SmlConfigurationEvent.Builder): Builder {
  return AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_CONFIGURATION_EVENT)
    .setSmlConfigurationEvent(configuration)
}

/** Converts [AiExcludeEvent] to its SML AIExclude event proto. */
private fun AiExcludeEvent.toProto(): Builder {
  // Same null-skipping rule as the configuration event: an event that sets only pasteBlocked
  // produces a proto with that one field and nothing else.
  val builder =
    SmlAiExcludeEvent.newBuilder().apply {
      this@toProto.pasteBlocked?.let { pasteBlocked = it }
      this@toProto.intentionActionBlocked?.let { intentionActionBlocked = it }
      this@toProto.passiveActionBlocked?.let { passiveActionBlocked = it }
      this@toProto.contextBlocked?.let { contextBlocked = it }
    }

  return aiExcludeEventBuilder(builder)
}

/**
 * Wraps the [SmlAiExcludeEvent] proto in an [AndroidStudioEvent.Builder].
 *
 * @param event event proto
 * @return [AndroidStudioEvent.Builder]
 */
private fun aiExcludeEventBuilder(event: SmlAiExcludeEvent.Builder): Builder {
  return AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_AI_EXCLUDE_EVENT)
    .setSmlAiExcludeEvent(event)
}

@VisibleForTesting
fun GeolocationEvent.toProto(): Builder {
  // Geolocation events are filled directly through a nested builder of the returned event rather
  // than through a separate wrapper function.
  val builder = AndroidStudioEvent.newBuilder().apply {
    kind = AndroidStudioEvent.EventKind.SML_GEOLOCATION_EVENT
  }
  // smlGeolocationEventBuilder belongs to builder, so setting modelId and checkSuccessful here
  // changes the returned event.
  val geolocationEvent = builder.smlGeolocationEventBuilder.apply {
    this.modelId = this@toProto.modelId
    this.checkSuccessful = this@toProto.isSuccessful
  }

  // Only the Failed variant can carry a gRPC status; for any other GeolocationEvent the as? cast
  // yields null and the error code stays unset.
  val failed = this as? GeolocationEvent.Failed
  failed?.status?.code?.value()?.let { geolocationEvent.grpcErrorResponseCode = it }

  return builder
}

/**
 * Maps a language to the file-type enum used by the completion, chat, test-scenario and
 * prompt-library events. Several types collapse onto one value: MANIFEST goes to XML, GROOVY and
 * GRADLE go to GROOVY, and C and CPP go to NATIVE. GRADLE_KTS goes to KOTLIN_SCRIPT rather than
 * KOTLIN.
 */
private fun languageToFileType(language: MimeType?): EditorFileType =
  when (language) {
    MimeType.JAVA -> EditorFileType.JAVA
    MimeType.KOTLIN -> EditorFileType.KOTLIN
    MimeType.XML -> EditorFileType.XML
    MimeType.JSON -> EditorFileType.JSON
    MimeType.GRADLE_KTS -> EditorFileType.KOTLIN_SCRIPT
    MimeType.TOML -> EditorFileType.TOML
    MimeType.MANIFEST -> EditorFileType.XML
    MimeType.GROOVY, MimeType.GRADLE -> EditorFileType.GROOVY
    MimeType.C, MimeType.CPP -> EditorFileType.NATIVE
    MimeType.DART -> EditorFileType.DART
    MimeType.PROTO  -> EditorFileType.PROTO
    else -> {
      // Retry with the normalized mime type if normalizing changes it.
      val normalizedMimeType = if (language != null) normalize(language) else null
      // The function recurses only when normalize returned a different MimeType; a variant that
      // normalizes to MimeType.KOTLIN, for example, maps to KOTLIN on the second call. A null
      // input stays null, compares equal and falls through to UNKNOWN.
      if (normalizedMimeType != language) {
        languageToFileType(normalizedMimeType)
      } else {
        // Reached when normalizing leaves the type unchanged, so no listed case applies even after
        // normalization.
        EditorFileType.UNKNOWN
      }
    }
  }

/**
 * Any follow-up action without an entry here, including one added later, is logged as INVALID
 * instead of failing.
 */
private fun convertAction(action: ChatBotEvent.FollowUpAction): SmlChatBotEvent.Action {
  return when (action) {
    ChatBotEvent.FollowUpAction.ADD_DEPENDENCY -> SmlChatBotEvent.Action.ADD_DEPENDENCY
    ChatBotEvent.FollowUpAction.BROWSE_TOPIC -> SmlChatBotEvent.Action.BROWSE_TOPIC
    ChatBotEvent.FollowUpAction.MOVE_TO_CARET -> SmlChatBotEvent.Action.MOVE_TO_CARET
    ChatBotEvent.FollowUpAction.MOVE_TO_NEW_FILE -> SmlChatBotEvent.Action.MOVE_TO_NEW_FILE
    ChatBotEvent.FollowUpAction.MERGE_MANIFEST -> SmlChatBotEvent.Action.MERGE_MANIFEST
    ChatBotEvent.FollowUpAction.EXPLORE_IN_PLAYGROUND -> SmlChatBotEvent.Action.EXPLORE_IN_PLAYGROUND
    ChatBotEvent.FollowUpAction.MERGE_SUGGESTION -> SmlChatBotEvent.Action.MERGE_SUGGESTION
    ChatBotEvent.FollowUpAction.INSERT_RESOURCES -> SmlChatBotEvent.Action.INSERT_RESOURCES
    ChatBotEvent.FollowUpAction.INSERT_NAME_SUGGESTIONS -> SmlChatBotEvent.Action.INSERT_NAME_SUGGESTIONS
    ChatBotEvent.FollowUpAction.COPY_BUTTON -> SmlChatBotEvent.Action.COPY_BUTTON
    ChatBotEvent.FollowUpAction.COPY_MANUAL -> SmlChatBotEvent.Action.COPY_MANUAL
    else -> SmlChatBotEvent.Action.INVALID
  }
}

/**
 * No else branch: every EntryPoint has an explicit mapping, so a new value must be added here
 * before the code compiles.
 */
private fun convertEntryPoint(entryPoint: ChatBotEvent.EntryPoint): SmlChatBotEvent.EntryPoint {
  return when (entryPoint) {
    ChatBotEvent.EntryPoint.DOCUMENT -> SmlChatBotEvent.EntryPoint.DOCUMENT
    ChatBotEvent.EntryPoint.COMMENT -> SmlChatBotEvent.EntryPoint.COMMENT
    ChatBotEvent.EntryPoint.SIMPLIFY -> SmlChatBotEvent.EntryPoint.SIMPLIFY
    ChatBotEvent.EntryPoint.EXPLAIN -> SmlChatBotEvent.EntryPoint.EXPLAIN
    ChatBotEvent.EntryPoint.IDE_ERROR -> SmlChatBotEvent.EntryPoint.IDE_ERROR
    ChatBotEvent.EntryPoint.SYNC -> SmlChatBotEvent.EntryPoint.SYNC
    ChatBotEvent.EntryPoint.BUILD -> SmlChatBotEvent.EntryPoint.BUILD
    ChatBotEvent.EntryPoint.CRASHLYTICS -> SmlChatBotEvent.EntryPoint.CRASHLYTICS
    ChatBotEvent.EntryPoint.PLAY_VITALS -> SmlChatBotEvent.EntryPoint.PLAY_VITALS
    ChatBotEvent.EntryPoint.OTHER_EDITOR -> SmlChatBotEvent.EntryPoint.OTHER_EDITOR
    ChatBotEvent.EntryPoint.LOGCAT -> SmlChatBotEvent.EntryPoint.LOGCAT
    // OTHER is the one case whose name changes: it becomes UNKNOWN in the proto.
    ChatBotEvent.EntryPoint.OTHER -> SmlChatBotEvent.EntryPoint.UNKNOWN
  }
}

/**
 * Matches the command's name string exactly and case-sensitively. "Build" or an unlisted name such
 * as "deploy" is logged as CMD_OTHER; only the fixed names below reach their own enum values.
 */
private fun convertCommand(command: Command): SmlChatBotEvent.Command {
  return when (command.name) {
    "gototest" -> SmlChatBotEvent.Command.CMD_GOTOTEST
    "format" -> SmlChatBotEvent.Command.CMD_FORMAT
    "terminal" -> SmlChatBotEvent.Command.CMD_TERMINAL
    "rename" -> SmlChatBotEvent.Command.CMD_RENAME
    "screenshot" -> SmlChatBotEvent.Command.CMD_SCREENSHOT
    "profile" -> SmlChatBotEvent.Command.CMD_PROFILE
    "unsplit" -> SmlChatBotEvent.Command.CMD_UNSPLIT
    "me" -> SmlChatBotEvent.Command.CMD_ME
    "run" -> SmlChatBotEvent.Command.CMD_RUN
    "edit" -> SmlChatBotEvent.Command.CMD_EDIT
    "help" -> SmlChatBotEvent.Command.CMD_HELP
    "open" -> SmlChatBotEvent.Command.CMD_OPEN
    "redo" -> SmlChatBotEvent.Command.CMD_REDO
    "save" -> SmlChatBotEvent.Command.CMD_SAVE
    "stop" -> SmlChatBotEvent.Command.CMD_STOP
    "sync" -> SmlChatBotEvent.Command.CMD_SYNC
    "test" -> SmlChatBotEvent.Command.CMD_TEST
    "undo" -> SmlChatBotEvent.Command.CMD_UNDO
    "about" -> SmlChatBotEvent.Command.CMD_ABOUT
    "build" -> SmlChatBotEvent.Command.CMD_BUILD
    "clear" -> SmlChatBotEvent.Command.CMD_CLEAR
    "close" -> SmlChatBotEvent.Command.CMD_CLOSE
    "debug" -> SmlChatBotEvent.Command.CMD_DEBUG
    "split" -> SmlChatBotEvent.Command.CMD_SPLIT
    "history" -> SmlChatBotEvent.Command.CMD_HISTORY
    else -> SmlChatBotEvent.Command.CMD_OTHER
  }
}

/**
 * Feedback events carry the rated response's metadata and the rating translated by asSentiment.
 */
private fun ChatBotEvent.UserFeedback.toProto(): Builder {
  val feedback =
    SmlChatBotEvent.UserFeedback.newBuilder()
      .run {
        setMetadata(this@toProto.metadata.toProto())
        sentiment = this@toProto.feedbackState.asSentiment()
        build()
      }

  return chatBotEventBuilder(SmlChatBotEvent.newBuilder().apply { userFeedback = feedback })
}

/**
 * Converts a UI [MessageFeedbackModel.Rating] to a proto-friendly
 * [SmlChatBotEvent.UserFeedback.Sentiment].
 */
private fun MessageFeedbackModel.Rating.asSentiment(): SmlChatBotEvent.UserFeedback.Sentiment =
  when (this) {
    MessageFeedbackModel.Rating.Upvoted -> SmlChatBotEvent.UserFeedback.Sentiment.POSITIVE
    MessageFeedbackModel.Rating.Downvoted -> SmlChatBotEvent.UserFeedback.Sentiment.NEGATIVE
    MessageFeedbackModel.Rating.NotSet -> SmlChatBotEvent.UserFeedback.Sentiment.UNKNOWN
  }

/**
 * Response events always carry the metadata and the total latency in whole milliseconds.
 */
private fun ChatBotEvent.BotResponse.toProto(): Builder {
  val builder = SmlChatBotEvent.BotResponse.newBuilder()
  builder.setMetadata(this@toProto.metadata.toProto())
  builder.latencyMs = this@toProto.latency.inWholeMilliseconds
  // A zero retrievalLatency leaves the field unset. Any other value is written truncated, so 250
  // ms becomes 250 and 0.4 ms becomes 0.
  if (this@toProto.retrievalLatency != Duration.ZERO) {
    builder.retrievalLatencyMs = this@toProto.retrievalLatency.inWholeMilliseconds
  }

  val response = builder.build()

  return chatBotEventBuilder(SmlChatBotEvent.newBuilder().apply { this.response = response })
}

/**
 * Both action conversions pass the action through convertAction, where an unmapped action becomes
 * INVALID, and pass the language through languageToFileType.
 */
private fun ChatBotEvent.ActionInvoked.toProto(): Builder {
  val response =
    SmlChatBotEvent.ActionInvoked.newBuilder()
      .run {
        setMetadata(this@toProto.metadata.toProto())
        action = convertAction(this@toProto.action)
        fileType = languageToFileType(this@toProto.language)
        build()
      }

  return chatBotEventBuilder(SmlChatBotEvent.newBuilder().apply { this.actionInvoked = response })
}

/**
 * Same fields as ActionInvoked, plus whether the action succeeded.
 */
private fun ChatBotEvent.ActionResult.toProto(): Builder {
  val response =
    SmlChatBotEvent.ActionResult.newBuilder()
      .run {
        setMetadata(this@toProto.metadata.toProto())
        action = convertAction(this@toProto.action)
        fileType = languageToFileType(this@toProto.language)
        success = this@toProto.success
        build()
      }

  return chatBotEventBuilder(SmlChatBotEvent.newBuilder().apply { this.actionResult = response })
}

/**
 * Records the file type and whether the response's code parsed, had errors or timed out; hasErrors
 * feeds the singular proto field hasError.
 */
private fun ChatBotEvent.ParseResult.toProto(): Builder {
  val response =
    SmlChatBotEvent.ParseResult.newBuilder()
      .run {
        setMetadata(this@toProto.metadata.toProto())
        fileType = languageToFileType(this@toProto.language)
        success = this@toProto.success
        hasError = this@toProto.hasErrors
        didTimeout = this@toProto.didTimeout
        build()
      }

  return chatBotEventBuilder(SmlChatBotEvent.newBuilder().apply { this.parseResult = response })
}

/**
 * Invocation events carry only the entry point and no response metadata.
 */
private fun ChatBotEvent.BotInvoked.toProto(): Builder {
  val invoked =
    SmlChatBotEvent.BotInvoked.newBuilder()
      .run {
        entryPoint = convertEntryPoint(this@toProto.entryPoint)
        build()
      }

  return chatBotEventBuilder(SmlChatBotEvent.newBuilder().apply { botInvoked = invoked })
}

/**
 * Records whether a suggested dependency was accepted, tied to its response through the metadata.
 */
private fun ChatBotEvent.DependencySuggestion.toProto(): Builder {
  val suggestion =
    SmlChatBotEvent.DependencySuggestion.newBuilder()
      .run {
        setMetadata(this@toProto.metadata.toProto())
        accepted = this@toProto.accepted
        build()
      }

  return chatBotEventBuilder(
    SmlChatBotEvent.newBuilder()
      .apply { dependencySuggestion = suggestion }
  )
}

/**
 * Slash actions carry only the command, mapped by name through convertCommand.
 */
private fun ChatBotEvent.SlashAction.toProto(): Builder {
  val action =
    SmlChatBotEvent.SlashAction.newBuilder()
      .run {
        command = convertCommand(this@toProto.command)
        build()
      }

  return chatBotEventBuilder(SmlChatBotEvent.newBuilder().apply { slashAction = action })
}

/**
 * Unlike the other chat conversions, this one chains the generated setters and passes the builder
 * on without building it. Code domains and hallucination types are mapped one to one in list
 * order; empty lists add no entries.
 */
private fun ChatBotEvent.HallucinationDetectorResult.toProto(): Builder {
  val result = SmlChatBotEvent.HallucinationDetectorResult.newBuilder()
    .setMetadata(metadata.toProto())
    .setHasHallucination(hasHallucination)
    .setFileType(languageToFileType(language))
    .addAllCodeDomains(codeDomains.map { it.toProto() })
    .addAllHallucinationTypes(this.hallucinationTypes.map { it.toProto() })
    .setDidTimeout(didTimeout)

  return chatBotEventBuilder(
    SmlChatBotEvent
      .newBuilder()
      .setHallucinationDetectorResult(result)
  )
}

/**
 * A single-case when: a new CodeDomain value breaks compilation here until it gets a proto
 * counterpart.
 */
private fun ChatBotEvent.CodeDomain.toProto(): SmlChatBotEvent.CodeDomain =
  when (this) {
    ChatBotEvent.CodeDomain.COMPOSE -> SmlChatBotEvent.CodeDomain.COMPOSE
  }

/**
 * Exhaustive as well; each hallucination type keeps its name in the proto.
 */
private fun ChatBotEvent.HallucinationType.toProto(): SmlChatBotEvent.HallucinationType =
  when (this) {
    ChatBotEvent.HallucinationType.BAD_API -> SmlChatBotEvent.HallucinationType.BAD_API
    ChatBotEvent.HallucinationType.COMPOSE_SEMANTICS -> SmlChatBotEvent.HallucinationType.COMPOSE_SEMANTICS
  }

/**
 * Copies the trace id into rpcGlobalId and appends every experiment id. It returns a builder,
 * which the setMetadata calls above accept directly.
 */
private fun SmlMetadata.toProto(): SmlResponseMetadata.Builder =
  SmlResponseMetadata.newBuilder().apply {
    rpcGlobalId = this@toProto.traceId
    addAllServerExperimentIds(this@toProto.experimentIds)
  }

// region testscenarioevent
private fun StudioTestScenarioEvent.TestScenarioRequest.toProto(): Builder {
  // The target and test file languages are mapped independently, so either one can end as UNKNOWN
  // on its own.
  val request = TestScenarioEvent.TestScenarioRequest.newBuilder().run {
    contextLength = this@toProto.contextLength
    targetFileLanguage = languageToFileType(this@toProto.targetFileLanguage)
    testFileLanguage = languageToFileType(this@toProto.testFileLanguage)
    build()
  }
  // setRequest returns the same builder, so run yields the unbuilt builder for the wrapper.
  val builder = TestScenarioEvent.newBuilder().run { setRequest(request) }
  return testScenarioEventBuilder(builder)
}

/**
 * Exhaustive, including the undefined value, which is passed through as is.
 */
private fun StudioTestScenarioEvent.GenerationType.toProto() =
  when (this) {
    StudioTestScenarioEvent.GenerationType.GENERATION_TYPE_UNDEFINED -> TestScenarioEvent.GenerationType.GENERATION_TYPE_UNDEFINED
    StudioTestScenarioEvent.GenerationType.NEW_FILE -> TestScenarioEvent.GenerationType.NEW_FILE
    StudioTestScenarioEvent.GenerationType.EXISTING_FILE -> TestScenarioEvent.GenerationType.EXISTING_FILE
  }

/**
 * Result events carry the accept and decline counts, the number of misformatted responses and the
 * generation type.
 */
private fun StudioTestScenarioEvent.TestScenarioResult.toProto(): Builder {
  val result = TestScenarioEvent.TestScenarioResult.newBuilder().run {
    misformattedResponseCount = this@toProto.misformattedResponseCount
    generationType = this@toProto.generationType.toProto()
    numAccept = this@toProto.numAccept
    numDecline = this@toProto.numDecline
    build()
  }
  val builder = TestScenarioEvent.newBuilder().run { setTestScenarioResult(result) }
  return testScenarioEventBuilder(builder)
}

/**
 * The only place that sets kind TEST_SCENARIO_EVENT; both test-scenario conversions end here.
 */
private fun testScenarioEventBuilder(request: TestScenarioEvent.Builder): Builder {
  return AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.TEST_SCENARIO_EVENT)
    .setTestScenarioEvent(request)
}
// endregion

fun chatBotEventBuilder(e: SmlChatBotEvent.Builder) : Builder {
  // Public, unlike the other wrappers. Every chat conversion above ends here, the only place that
  // sets kind SML_CHATBOT_EVENT.
  return AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.SML_CHATBOT_EVENT)
    .setSmlChatBotEvent(e)
}

/**
 * Update events report only the number of prompts in the library.
 */
private fun PromptLibraryUpdate.toProto(): Builder {
  return AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.PROMPT_LIBRARY_EVENT)
    .setPromptLibraryEvent(
      PromptLibraryEvent.newBuilder()
        .setUpdate(
          PromptLibraryEvent.Update.newBuilder()
            .setPromptsInLibrary(totalPromptsInLibrary)
        )
    )
}

/**
 * Invoke events report only the file type derived from the language.
 */
private fun PromptLibraryInvoke.toProto(): Builder {
  return AndroidStudioEvent.newBuilder()
    .setKind(AndroidStudioEvent.EventKind.PROMPT_LIBRARY_EVENT)
    .setPromptLibraryEvent(
      PromptLibraryEvent.newBuilder()
      .setInvoke(
        PromptLibraryEvent.Invoke.newBuilder()
          .setFileType(languageToFileType(this@toProto.language))
      )
    )
}

/** Sends the assistant's events as [AndroidStudioEvent]s through the IDE's usage tracker. */
object ClearcutMetricsReporter : MetricsReporter {
  /**
   * Dispatches chat events by subtype. The when has no else branch, so a new ChatBotEvent subtype
   * needs a branch before this compiles.
   */
  override fun logChatBotEvent(event: ChatBotEvent) {
    val builder =
      when (event) {
        is ChatBotEvent.BotInvoked -> event.toProto()
        is ChatBotEvent.BotResponse -> event.toProto()
        // No proto carries a failed response.
        is ChatBotEvent.BotResponseError -> return
        is ChatBotEvent.ParseResult -> event.toProto()
        is ChatBotEvent.HallucinationDetectorResult -> event.toProto()
        is ChatBotEvent.ActionInvoked -> event.toProto()
        is ChatBotEvent.SlashAction -> event.toProto()
        is ChatBotEvent.ActionResult -> event.toProto()
        is ChatBotEvent.DependencySuggestion -> event.toProto()
        is ChatBotEvent.UserFeedback -> event.toProto()
      }
    // Reached for every subtype except BotResponseError, whose branch returns before logging.
    UsageTracker.log(builder)
  }

  /**
   * Each branch already returns a complete AndroidStudioEvent builder, which UsageTracker.log
   * receives as is.
   */
  override fun logCompletionEvent(event: CompletionEvent) =
    UsageTracker.log(
      when (event) {
        is CompletionEvent.CompletionAggregateEvent -> event.toProto()
        is CompletionEvent.CompletionRequestError -> event.toProto()
      }
    )

  /**
   * Six subtypes map to six conversions, and all of them share kind SML_CODE_TRANSFORMATION_EVENT.
   */
  override fun logTransformEvent(event: TransformEvent) =
    UsageTracker.log(
      when (event) {
        is TransformEvent.Request -> event.toProto()
        is TransformEvent.SuccessResponse -> event.toProto()
        is TransformEvent.ErrorResponse -> event.toProto()
        is TransformEvent.TransformShown -> event.toProto()
        is TransformEvent.TransformAccepted -> event.toProto()
        is TransformEvent.TransformRejected -> event.toProto()
      }
    )

  /**
   * Configuration, exclusion and geolocation events each have a single conversion, so they need no
   * dispatch.
   */
  override fun logConfigurationEvent(event: ConfigurationEvent) = UsageTracker.log(event.toProto())

  override fun logAiExcludeEvent(event: AiExcludeEvent) = UsageTracker.log(event.toProto())

  override fun logGeolocationEvent(event: GeolocationEvent) = UsageTracker.log(event.toProto())

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) =
    UsageTracker.log(
      when (event) {
        is StudioTestScenarioEvent.TestScenarioRequest -> event.toProto()
        is StudioTestScenarioEvent.TestScenarioResult -> event.toProto()
      }
    )

  /**
   * The parameter type is fully qualified because the imported name PromptLibraryEvent refers to
   * the stats proto class, not to the app's event type.
   */
  override fun logPromptLibraryEvent(event: com.android.studio.ml.PromptLibraryEvent) =
    UsageTracker.log(
      when (event) {
        is PromptLibraryInvoke -> event.toProto()
        is PromptLibraryUpdate -> event.toProto()
      }
    )
}
