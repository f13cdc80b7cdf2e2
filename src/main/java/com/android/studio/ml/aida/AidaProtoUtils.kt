/*
 * Converts the IDE's prompt, completion, chat-feedback and transform models into AIDA protobuf
 * requests and client-event requests. The request builders (generateRequest,
 * legacyGenerateRequest, completionRequest, conversationRequest) each resolve the client once
 * through client(). They pass that same client to requestMetadata, so the user tier always matches
 * the client set on the request. The register* builders also call client() but attach a timestamp
 * in whole epoch seconds and a trace id instead of metadata. Private extension functions map
 * internal enums, messages, blobs and function declarations to their proto forms, and some throw
 * when a value has no proto equivalent. The system properties aida.api.set.client and
 * aida.chat.modelid are read on every call, so changing them affects later requests without a
 * restart.
 */
package com.android.studio.ml.aida

import aida.com.google.protobuf.ByteString
import aida.com.google.protobuf.GeneratedMessageV3
import aida.com.google.protobuf.Struct
import aida.com.google.protobuf.TextFormat
import aida.com.google.protobuf.Timestamp
import aida.com.google.protobuf.Value

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeReportEvent
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.metrics.ActionType
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.mimetype.isGradle
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.android.tools.idea.studiobot.mimetype.isXml
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.common.annotations.VisibleForTesting
import com.google.labs.aida.proto.AIDAClient
import com.google.labs.aida.proto.AIDAInferenceLanguage
import com.google.labs.aida.proto.CodeReportEvent
import com.google.labs.aida.proto.CompleteCodeClientEvent
import com.google.labs.aida.proto.CompleteCodeClientEvent.UserRevision.RevisionState
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.DoConversationClientEvent
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.Fact
import com.google.labs.aida.proto.FunctionCall
import com.google.labs.aida.proto.FunctionDeclaration
import com.google.labs.aida.proto.FunctionResponse
import com.google.labs.aida.proto.GenerateCodeClientEvent
import com.google.labs.aida.proto.GenerateCodeRequest
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.labs.aida.proto.RequestMetadata
import com.google.labs.aida.proto.Schema
import com.google.labs.aida.proto.UserTier
import com.google.x.pitchfork.aida.v1.Content
import com.google.x.pitchfork.aida.v1.Part
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.updateSettings.impl.ChannelStatus
import com.intellij.openapi.updateSettings.impl.UpdateSettings

import kotlinx.datetime.Clock

/** Bundle of utility functions to handle conversion between internal representation and proto. */
object AidaProtoUtils {
  /**
   * ByteString.copyFrom copies the bytes, so later changes to the source array do not alter the
   * built proto; the MIME type goes in as its string form.
   */
  private fun com.android.studio.ml.util.Blob.toProto(): com.google.x.pitchfork.aida.v1.Blob {
    return com.google.x.pitchfork.aida.v1.Blob.newBuilder()
      .setData(ByteString.copyFrom(data))
      .setMimeType(mimeType.mimeType)
      .build()
  }

  /** Generate a generation request for AIDA code and image generation. */
  fun generateRequest(
    userQuery: String,
    language: MimeType,
    fileContext: FileWithSelection?,
    config: GenerationConfig,
    generationHistory: Prompt?,
    sessionId: String,
    isTransformUseCase: Boolean,
    blob: com.android.studio.ml.util.Blob?,
  ): GenerateCodeRequest {
    // Resolved once and reused for setClient and requestMetadata, because client() rereads a
    // system property on every call and two calls could disagree.
    val client = client()
    // MIME types that match none of the known languages become UNSPECIFIED rather than failing.
    val aidaLanguage = language.toAidaInferenceLanguage()
    val builder =
      GenerateCodeRequest.newBuilder()
        .setClient(client)
        .setOptions(config.generateCodeOptions(aidaLanguage))
        .setUseCase(
          if (isTransformUseCase) {
            GenerateCodeRequest.UseCase.CODE_TRANSFORMATION
          } else {
            GenerateCodeRequest.UseCase.CODE_GENERATION
          }
        )
        .setMetadata(requestMetadata(sessionId, client))

    // The query text is always the first part; an inline blob, when given, is appended as a second
    // part of the same message.
    val content =
      Content.newBuilder().addParts(Part.newBuilder().setText(userQuery).build()).apply {
        if (blob != null) {
          addParts(Part.newBuilder().setInlineData(blob.toProto()).build())
        }
      }

    builder.setCurrentMessage(content)
    // With no file context, the request carries no context files at all.
    if (fileContext != null) {
      builder.addContextFiles(fileContext.contextFile(isTransformUseCase, aidaLanguage))
    }

    // History is formatted by GeneratePromptBuilder into historical contexts; a null history
    // leaves that list empty.
    if (generationHistory != null) {
      builder.addAllHistoricalContexts(
        GeneratePromptBuilder.formatHistoricalContexts(generationHistory)
      )
    }

    return builder.build()
  }

  /**
   * A null temperature or maxOutputTokens leaves the proto field unset instead of writing a value,
   * while candidate count, language and stop sequences are always written.
   */
  private fun GenerationConfig.generateCodeOptions(
    aidaLanguage: AIDAInferenceLanguage
  ): GenerateCodeRequest.GenerateCodeOptions {
    return GenerateCodeRequest.GenerateCodeOptions.newBuilder()
        .apply {
          this@generateCodeOptions.temperature?.let { setTemperature(it) }
          this@generateCodeOptions.maxOutputTokens?.let { setMaxTokens(it) }
        }
        .setExpectedSamples(candidateCount)
        .setInferenceLanguage(aidaLanguage)
        .addAllStopSequences(stopSequences)
        .build()
  }

  /**
   * For a transform, both the full file and the untouched selection are sent. For generation, only
   * the selection is sent, after trimIndent removes common indentation and blank first or last
   * lines. For example, "\n    a\n      b\n" becomes "a\n  b".
   */
  private fun FileWithSelection.contextFile(
    isTransformUseCase: Boolean,
    aidaLanguage: AIDAInferenceLanguage,
  ) =
    GenerateCodeRequest.ContextFile.newBuilder()
      .setPath(path)
      .apply {
        if (isTransformUseCase) {
          setFullContent(full)
          setSelectedContent(selected)
        } else {
          setSelectedContent(selected.trimIndent())
        }
      }
      .setProgrammingLanguage(aidaLanguage)

  /**
   * The branches are checked top to bottom and the first match wins. The receiver is nullable
   * because legacyGenerateRequest passes a MimeType?; anything matching no branch maps to
   * UNSPECIFIED.
   */
  private fun MimeType?.toAidaInferenceLanguage(): AIDAInferenceLanguage =
    when {
      isKotlin() -> AIDAInferenceLanguage.KOTLIN
      isJava() -> AIDAInferenceLanguage.JAVA
      isXml() -> AIDAInferenceLanguage.XML
      isGradle() -> AIDAInferenceLanguage.GRADLE
      this == MimeType.C -> AIDAInferenceLanguage.C
      this == MimeType.CPP -> AIDAInferenceLanguage.CPP
      this == MimeType.GROOVY -> AIDAInferenceLanguage.GROOVY
      this == MimeType.DART -> AIDAInferenceLanguage.DART
      this == MimeType.MARKDOWN -> AIDAInferenceLanguage.MARKDOWN
      this == MimeType.PROTO -> AIDAInferenceLanguage.PROTO
      else -> AIDAInferenceLanguage.UNSPECIFIED
    }

  /** A generation request using just GenerationConfig. */
  @Deprecated("Use generateRequest instead")
  fun legacyGenerateRequest(
    prompt: Prompt,
    config: GenerationConfig,
    language: MimeType?,
    sessionId: String,
  ): GenerateCodeRequest {
    // Unlike generateRequest, this path sends one preformatted prompt string and disables prompt
    // formatting; it has no current message, context files or use case.
    val client = client()
    val aidaLanguage = language.toAidaInferenceLanguage()
    return GenerateCodeRequest.newBuilder()
      .setClient(client)
      .setPrompt(GeneratePromptBuilder.formatCodegenPrompt(prompt))
      .setOptions(
        GenerateCodeRequest.GenerateCodeOptions.newBuilder()
          .apply {
            // As in generateCodeOptions, null config values are skipped so the fields stay unset.
            config.temperature?.let { setTemperature(it) }
            config.maxOutputTokens?.let { setMaxTokens(it) }
          }
          .addAllStopSequences(config.stopSequences)
          .setExpectedSamples(config.candidateCount)
          .setInferenceLanguage(aidaLanguage)
          .setDisablePromptFormatting(true)
      )
      .setMetadata(requestMetadata(sessionId, client))
      .build()
  }

  /**
   * Create a CompletionRequest for code completion.
   *
   * @param req SmlCodeCompletionRequest
   * @param sessionId string which groups together multiple code completion requests
   * @param lastUserAction describes the last user action before the completion was performed
   * @return completion request
   */
  fun completionRequest(
    req: SmlCodeCompletionRequest,
    sessionId: String,
    lastUserAction: ActionType = ActionType.UNKNOWN_ACTION,
  ): CompletionRequest {
    val client = client()
    // When the caret is not on a blank line, generation stops at the first line break (LF or
    // CRLF), which limits a suggestion to the rest of the line. On a blank line, only "\n\n" stops
    // it, so multi-line suggestions are possible.
    val stopSequences =
      if (req.isOnBlankLine) {
        // On a blank line, only stop at an empty line
        listOf("\n\n")
      } else {
        listOf("\n", "\r\n")
      }
    return CompletionRequest.newBuilder()
      .setClient(client)
      .apply {
        // optionsBuilder is the nested builder owned by the parent, so these edits land in the
        // request without building and setting a separate options message.
        optionsBuilder
          .addAllStopSequences(stopSequences)
          .setInferenceLanguage(req.mimeType.toAidaInferenceLanguage())
      }
      .setMetadata(requestMetadata(sessionId, client))
      .setPrefix(req.prefix)
      .setSuffix(req.suffix)
      .setCurrentFilePath(req.filePath)
      .setLastUserAction(lastUserAction.toEditType())
      .apply {
        // Each related file adds one additional-file entry in list order, carrying its path,
        // content and mapped reason; an empty list adds none.
        req.relatedFiles.forEach { file ->
          addAdditionalFilesBuilder()
            .setPath(file.path)
            .setContent(file.content)
            .setIncludedReason(file.reason.toAidaReason())
        }
      }
      .build()
  }

  /**
   * This when has no else branch, so adding a RelatedFileReason value stops compilation until it
   * is mapped here.
   */
  private fun SmlCodeCompletionRequest.RelatedFileReason.toAidaReason():
    CompletionRequest.File.Reason =
    when (this) {
      SmlCodeCompletionRequest.RelatedFileReason.CurrentlyOpen ->
        CompletionRequest.File.Reason.CURRENTLY_OPEN

      SmlCodeCompletionRequest.RelatedFileReason.RecentlyOpened ->
        CompletionRequest.File.Reason.RECENTLY_OPENED

      SmlCodeCompletionRequest.RelatedFileReason.RecentlyEdited ->
        CompletionRequest.File.Reason.RECENTLY_EDITED

      SmlCodeCompletionRequest.RelatedFileReason.Colocated ->
        CompletionRequest.File.Reason.COLOCATED

      SmlCodeCompletionRequest.RelatedFileReason.RelatedFile ->
        CompletionRequest.File.Reason.RELATED_FILE
    }

  /**
   * Maps each revision trigger to the revision state of the same name;
   * registerCompleteCodeClientEvent relies on this mapping.
   */
  fun SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.toAidaRevisionState(): RevisionState =
    when (this) {
      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger
        .CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME ->
        RevisionState.CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME

      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_10S_AFTER_ACCEPTANCE ->
        RevisionState.TIME_10S_AFTER_ACCEPTANCE

      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_1M_AFTER_ACCEPTANCE ->
        RevisionState.TIME_1M_AFTER_ACCEPTANCE

      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_5M_AFTER_ACCEPTANCE ->
        RevisionState.TIME_5M_AFTER_ACCEPTANCE

      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_10M_AFTER_ACCEPTANCE ->
        RevisionState.TIME_10M_AFTER_ACCEPTANCE
    }

  /**
   * Several names differ between the two enums; for example, TYPING maps to USER_TYPED and
   * IDE_ACTION maps to IDE_ACTIONS.
   */
  fun SmlCodeReportEvent.Source.toAidaSource(): CodeReportEvent.DetailedCodeChanges.Source =
    when (this) {
      SmlCodeReportEvent.Source.UNKNOWN ->
        CodeReportEvent.DetailedCodeChanges.Source.UNKNOWN
      SmlCodeReportEvent.Source.TYPING ->
        CodeReportEvent.DetailedCodeChanges.Source.USER_TYPED
      SmlCodeReportEvent.Source.USER_PASTE ->
        CodeReportEvent.DetailedCodeChanges.Source.USER_PASTED
      SmlCodeReportEvent.Source.AI_CODE_COMPLETION ->
        CodeReportEvent.DetailedCodeChanges.Source.AI_GENERATED_CODE_COMPLETION
      SmlCodeReportEvent.Source.AI_CODE_GENERATION ->
        CodeReportEvent.DetailedCodeChanges.Source.AI_GENERATED_CODE_GENERATION
      SmlCodeReportEvent.Source.IDE_ACTION ->
        CodeReportEvent.DetailedCodeChanges.Source.IDE_ACTIONS
      SmlCodeReportEvent.Source.PASTE_FROM_CHAT ->
        CodeReportEvent.DetailedCodeChanges.Source.AI_GENERATED_CODE_PASTED_FROM_CHAT
    }

  /** Set the preamble to the given string, or do nothing if it is null. */
  private fun DoConversationRequest.Builder.setPreambleNullable(
    preamble: String?
  ): DoConversationRequest.Builder {
    // Returning the builder untouched leaves the preamble field unset, rather than set to an empty
    // string.
    preamble ?: return this
    return setPreamble(preamble)
  }

  @VisibleForTesting
  fun com.android.tools.idea.studiobot.Content.FunctionCall.toProto(): FunctionCall {
    // Every argument becomes a protobuf Value, and all numeric types collapse to double, so Int 3
    // is sent as 3.0. Any other type, including Long, collections and null, throws
    // IllegalArgumentException naming the class or "null".
    val args =
      args
        .mapValues {
          val value = it.value
          when (value) {
            is String -> Value.newBuilder().setStringValue(value).build()
            is Boolean -> Value.newBuilder().setBoolValue(value).build()
            is Double -> Value.newBuilder().setNumberValue(value).build()
            is Float -> Value.newBuilder().setNumberValue(value.toDouble()).build()
            is Int -> Value.newBuilder().setNumberValue(value.toDouble()).build()
            else ->
              throw IllegalArgumentException(
                "${value?.javaClass ?: "null"} is not a valid type for function call argument"
              )
          }
        }

    // putAllFields copies the converted map into the Struct, keeping the argument names as keys.
    return FunctionCall.newBuilder().setName(name).setArgs(Struct.newBuilder().putAllFields(args)).build()
  }

  /**
   * The response string is wrapped in a Struct under the single key "result".
   */
  private fun Prompt.FunctionResponseMessage.toFunctionResponseProto(): FunctionResponse {
    return FunctionResponse.newBuilder()
      .setName(name)
      .setResponse(
        Struct.newBuilder()
          .putFields("result", Value.newBuilder().setStringValue(response).build()),
      )
      .build()
  }

  /**
   * Same conversion as the util Blob mapper above, but for prompt blob chunks.
   */
  private fun Prompt.BlobChunk.toProto(): com.google.x.pitchfork.aida.v1.Blob {
    return com.google.x.pitchfork.aida.v1.Blob.newBuilder()
      .setData(ByteString.copyFrom(data))
      .setMimeType(mimeType.mimeType)
      .build()
  }

  /**
   * For user and model messages, all text and code chunks are merged into one text part through
   * queryString, and blob parts follow it. Interleaving between text and blobs is therefore lost.
   * Function calls and responses each become a single part. System and context messages produce a
   * Content with no parts.
   */
  private fun Prompt.Message.toContent(setRole: Boolean = true): Content {
    val built = mutableListOf<Part>()
    when (this) {
      is Prompt.ModelMessage,
      is Prompt.UserMessage -> {
        // The check keeps blob-only messages from getting an empty text part.
        if (chunks.any { it is Prompt.TextChunk || it is Prompt.CodeChunk }) {
          val text: String = queryString()
          built += Part.newBuilder().setText(text).build()
        }

        for (chunk in chunks.filterIsInstance<Prompt.BlobChunk>()) {
          built += Part.newBuilder().setInlineData(chunk.toProto()).build()
        }
      }

      is Prompt.FunctionCallMessage -> {
        built += Part.newBuilder().setFunctionCall(call.toProto()).build()
      }

      is Prompt.FunctionResponseMessage -> {
        built += Part.newBuilder().setFunctionResponse(toFunctionResponseProto()).build()
      }

      is Prompt.SystemMessage,
      is Prompt.ContextMessage -> {}
    }

    return Content.newBuilder()
      .apply {
        // Only model and user messages get a role. Function call and response messages stay
        // roleless even when setRole is true, and conversationRequest passes false for the current
        // message.
        if (setRole) {
          when (this@toContent) {
            is Prompt.ModelMessage -> role = Content.Role.MODEL
            is Prompt.UserMessage -> role = Content.Role.USER
            else -> {}
          }
        }
      }
      .addAllParts(built)
      .build()
  }

  /**
   * Each parameter becomes a Schema whose nullable flag is the inverse of required. Enum
   * parameters must use String as their element type, or a StatusRuntimeException with
   * INVALID_ARGUMENT is thrown; they are then sent as STRING with format "enum" and their values
   * as the enum list.
   */
  private fun Prompt.FunctionParameter.toProto(): Schema {
    val schemaType =
      when (type) {
        Prompt.FunctionParameterType.String -> Schema.Type.STRING
        Prompt.FunctionParameterType.Integer -> Schema.Type.INTEGER
        Prompt.FunctionParameterType.Number -> Schema.Type.NUMBER
        Prompt.FunctionParameterType.Boolean -> Schema.Type.BOOLEAN
        is Prompt.FunctionParameterType.Enum -> {
          if (type.enumType != Prompt.FunctionParameterType.String) {
            throw StatusRuntimeException(
              Status.INVALID_ARGUMENT,
              "AIDA backend currently only support String enums",
            )
          }
          Schema.Type.STRING
        }
      }

    return Schema.newBuilder()
      .setType(schemaType)
      .setDescription(description)
      .setNullable(!required)
      .apply {
        if (this@toProto.type is Prompt.FunctionParameterType.Enum) {
          setFormat("enum")
        }
      }
      .addAllEnums(
        if (type is Prompt.FunctionParameterType.Enum) type.values
        else listOf()
      )
      .build()
  }

  /**
   * Parameters are wrapped in one OBJECT schema whose properties are keyed by parameter name; with
   * duplicate names, associateBy keeps the last one.
   */
  @VisibleForTesting
  fun Prompt.Function.toProto(): FunctionDeclaration {
    return FunctionDeclaration.newBuilder()
      .setName(name)
      .setDescription(description)
      .setParameters(
        Schema.newBuilder()
          .setType(Schema.Type.OBJECT)
          .apply { parameters.associateBy({ it.name }, { it.toProto() }).let { putAllProperties(it) } }
      )
      .build()
  }

  /** Create a [DoConversationRequest] for chat messages. */
  fun conversationRequest(
    config: GenerationConfig,
    preamble: String? = null,
    history: List<Prompt.Message>,
    currentMessage: Prompt.Message,
    facts: List<Fact> = emptyList(),
    functions: List<Prompt.Function> = emptyList(),
    sessionId: String,
  ): DoConversationRequest {
    // The config's max output tokens is sent as maxDecodeSteps; null values leave the options
    // unset.
    val client = client()
    val options = DoConversationRequest.ConversationOptions.newBuilder()
    config.maxOutputTokens?.let { options.setMaxDecodeSteps(it) }
    config.temperature?.let { options.setTemperature(it) }
    // When the aida.chat.modelid property is set, its value is used as the model id for this
    // request only.
    System.getProperty("aida.chat.modelid")?.let { options.setModelId(it) }

    // History entries keep their roles while the current message is sent without one. Facts and
    // function declarations are passed through in order, and the preamble is added only when
    // non-null.
    return DoConversationRequest.newBuilder()
      .setClient(client)
      .setOptions(options)
      .addAllHistoricalContexts(history.map { it.toContent() })
      .addAllFacts(facts)
      .addAllFunctionDeclarations(functions.map { it.toProto() })
      .setCurrentMessage(currentMessage.toContent(setRole = false))
      .setMetadata(requestMetadata(sessionId, client))
      .setPreambleNullable(preamble)
      .build()
  }

  /**
   * Create a [RegisterClientEventRequest] for chat feedback events.
   *
   * This is for the oneof case of
   * [com.google.labs.aida.proto.DoConversationClientEvent.user_feedback].
   */
  fun registerChatEventRequest(feedback: ChatBotEvent.UserFeedback): RegisterClientEventRequest {
    // Sentiment always comes from the rating, and NotSet still writes sentiment 0.
    val userFeedback =
      DoConversationClientEvent.UserFeedback.newBuilder()
        .setSentimentValue(feedback.feedbackState.asSentimentValue())

    // The user-input sub-message is attached only when a comment or an issue type is present; each
    // of the two fields is set only if non-null.
    if (feedback.issueType != null || feedback.comment != null) {
      userFeedback.setUserInput(
        DoConversationClientEvent.UserFeedback.UserInput.newBuilder()
          .apply {
            feedback.comment?.let { setComment(feedback.comment) }
            feedback.issueType?.let { setIssueType(it.toAidaProto()) }
          }
      )
    }

    val clientEvent =
      DoConversationClientEvent.newBuilder()
        .setUserFeedback(userFeedback)
        .build()
    // The event time is the current wall clock truncated to whole seconds, for example 12,999 ms
    // becomes 12 s. The trace id ties the feedback to the original conversation call.
    return RegisterClientEventRequest.newBuilder()
      .setClient(client())
      .setEventTime(Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000).build())
      .setCorrespondingAidaRpcGlobalId(feedback.metadata.traceId)
      .setDoConversationClientEvent(clientEvent)
      .build()
  }

  /**
   * These integers are written as raw sentiment enum numbers, so they must stay in step with the
   * proto's numbering.
   */
  private fun MessageFeedbackModel.Rating.asSentimentValue() =
    when (this) {
      MessageFeedbackModel.Rating.Upvoted -> 1
      MessageFeedbackModel.Rating.Downvoted -> 2
      MessageFeedbackModel.Rating.NotSet -> 0
    }

  /** Create a [RegisterClientEventRequest] for user actions. */
  fun registerChatEventRequest(action: ChatBotEvent.ActionInvoked): RegisterClientEventRequest {
    // Every ActionInvoked is reported as COPY_CODE; nothing else from the action is used except
    // its trace id.
    val clientEvent =
      DoConversationClientEvent.newBuilder()
        .setUserInteraction(
          DoConversationClientEvent.UserInteraction.newBuilder()
            .setInteractionType(DoConversationClientEvent.UserInteraction.InteractionType.COPY_CODE)
        )
    return RegisterClientEventRequest.newBuilder()
      .setClient(client())
      .setEventTime(Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000).build())
      .setCorrespondingAidaRpcGlobalId(action.metadata.traceId)
      .setDoConversationClientEvent(clientEvent)
      .build()
  }

  fun registerGenerateCodeClientEvent(
    event: TransformResultEvent,
    clock: Clock = Clock.System,
  ): RegisterClientEventRequest {
    // Display sets an empty impression and both accept variants set an empty acceptance; which
    // oneof field is set is the only information sent.
    val clientEvent =
      GenerateCodeClientEvent.newBuilder()
        .apply {
          when (event) {
            is TransformResultEvent.Display -> {
              setUserImpression(GenerateCodeClientEvent.UserImpression.newBuilder().build())
            }

            is TransformResultEvent.AcceptPart,
            is TransformResultEvent.AcceptAll -> {
              setUserAcceptance(GenerateCodeClientEvent.UserAcceptance.newBuilder().build())
            }
          }
        }
        .build()

    // A missing entry, or one of another type, falls back to SmlMetadata.NONE and its trace id.
    val smlMetadata = event.transformResult.metadata["SML_METADATA"] as? SmlMetadata
                      ?: SmlMetadata.NONE

    // The reported event time is derived from the creation time of the original request
    // plus the delay between that request and the event.
    val creationTime =
      clock.now() - event.transformResult.originalRequest.creationTimeMark.elapsedNow()
    // For example, if clock.now() is 1000 s and 30 s have passed since the request's time mark,
    // creation is 970 s; a durationSinceRequest of 5 s gives an event time of 975 s. The clock
    // parameter lets callers fix now().
    val eventTime = creationTime + event.durationSinceRequest

    return RegisterClientEventRequest.newBuilder()
      .apply {
        setClient(client())
        // epochSeconds drops the fractional second, so 975.8 s is sent as 975.
        setEventTime(Timestamp.newBuilder().setSeconds(eventTime.epochSeconds).build())
        setCorrespondingAidaRpcGlobalId(smlMetadata.traceId)
        setGenerateCodeClientEvent(clientEvent)
      }
      .build()
  }

  /** Create a [RegisterClientEventRequest] for a revision of an accepted completion, tied to the completion's call. */
  fun registerCompleteCodeClientEvent(revision: SmlCodeCompletionEvent.CompletionRevisionInfo): RegisterClientEventRequest {
    // The sample index records which suggestion of the completion was revised, alongside the
    // revised content and the mapped trigger.
    val userRevision =
      CompleteCodeClientEvent.UserRevision.newBuilder()
        .setRevisionState(revision.revisionTrigger.toAidaRevisionState())
        .setSampleIndex(revision.suggestionIndex)
        .setRevisedContent(revision.updatedContent)
    // The time comes from the revision's own update time, not the current clock. The trace id
    // comes from the completion's metadata, or from SmlMetadata.NONE when that metadata is not an
    // SmlMetadata.
    return RegisterClientEventRequest.newBuilder()
      .setClient(client())
      .setEventTime(Timestamp.newBuilder().setSeconds(revision.updateTime.epochSeconds).build())
      .setCorrespondingAidaRpcGlobalId((revision.completion.metaData as? SmlMetadata ?: SmlMetadata.NONE).traceId)
      .setCompleteCodeClientEvent(CompleteCodeClientEvent.newBuilder().setUserRevision(userRevision))
      .build()
  }

  /**
   * Only the exact value "ANDROID_STUDIO_TESTERS" selects the testers client. An unset property
   * defers to the IDE check, and any other value, even "ANDROID_STUDIO", yields GENERAL.
   */
  fun client(): AIDAClient {
    return when (System.getProperty("aida.api.set.client")) {
      // Allows selecting the testers client via a system property
      "ANDROID_STUDIO_TESTERS" -> {
        AIDAClient.ANDROID_STUDIO_TESTERS
      }

      null -> clientForCurrentIde() // default value
      else -> AIDAClient.GENERAL
    }
  }

  /**
   * In unit-test mode, this returns ANDROID_STUDIO without consulting Authenticator; otherwise the
   * authenticator decides between ANDROID_STUDIO and GENERAL.
   */
  private fun clientForCurrentIde(): AIDAClient {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      // Assume that client is studio in unit tests.
      return AIDAClient.ANDROID_STUDIO
    }
    return if (Authenticator.current().clientIsStudio()) AIDAClient.ANDROID_STUDIO
    else AIDAClient.GENERAL
  }

  /**
   * The tier is chosen in order: the testers client always gives TESTERS whatever the channel;
   * otherwise the RELEASE channel gives PUBLIC and every other channel gives BETA. The default
   * channel and version are read from IDE services at call time, and callers can pass their own
   * instead.
   */
  @VisibleForTesting
  fun requestMetadata(
    sessionId: String,
    client: AIDAClient,
    channel: ChannelStatus = UpdateSettings.getInstance().selectedChannelStatus,
    version: String = ApplicationInfo.getInstance().getStrictVersion(),
  ): RequestMetadata =
    RequestMetadata.newBuilder()
      .setStringSessionId(sessionId)
      .apply {
        val userTier =
          when {
            client == AIDAClient.ANDROID_STUDIO_TESTERS -> UserTier.TESTERS
            channel == ChannelStatus.RELEASE -> UserTier.PUBLIC
            else -> UserTier.BETA
          }
        setUserTier(userTier)
      }
      .setClientVersion(version)
      .build()

  /**
   * Renders any generated message in protobuf text format; StringBuffer serves as the Appendable
   * target the printer writes into.
   */
  fun GeneratedMessageV3.textProto(): String {
    val sb = StringBuffer()
    TextFormat.printer().print(this, sb)
    return sb.toString()
  }
}
