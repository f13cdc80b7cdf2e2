/*
 * Builds the backend request for a single completion from an SmlCodeCompletionRequest, then sends
 * it and turns the reply into SuggestionsWithMetadata. At construction, the base class fills both
 * a CompleteCodeRequest and a GenerateCodeRequest, which share one request id, one project id and
 * one IDEContext. createForRequest picks the subclass from the request metadata, and that subclass
 * sends only its own request object. Each path logs the JSON of its request, calls AiPluginApi,
 * stores the reply's retrieval status in RagStatusState, and wraps the suggestions with the
 * response headers and processing details.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.tools.idea.studiobot.mimetype.displayName
import com.google.api.services.cloudcode_pa.v1internal.model.CompleteCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.File
import com.google.api.services.cloudcode_pa.v1internal.model.FileSegment
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.IDEContext
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.feedback.AiPluginBackendLogger
import com.google.tools.intellij.aiplugin.generation.GenerateMetadata
import com.google.tools.intellij.aiplugin.recitation.RecitationGutterService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.google.tools.intellij.aiplugin.util.rag.RagStatusState
import com.intellij.openapi.components.service
import com.intellij.openapi.util.text.StringUtil
import java.util.Locale

/**
 * Base class for a completion or generation request to the backend, built from an
 * [SmlCodeCompletionRequest].
 */
abstract class CompletionGenerationRequest(val req: SmlCodeCompletionRequest) {
  /**
   * Subclasses use this logger for the serialized request and for the response with its trace id.
   */
  protected val backendLogger = AiPluginBackendLogger.INSTANCE

  abstract val completionMethod: String
  abstract suspend fun executeAndGetSuggestions(): SuggestionsWithMetadata
  /**
   * Read once when the object is built, so a later change to the project id does not reach this
   * request.
   */
  val gcpProject = service<CaicProjectService>().caicProjectId.value

  /**
   * Both request objects use this same id, so either path sends one id for the call.
   */
  private val requestId = RequestId.create()

  /**
   * Both requests below are given this one instance rather than a copy each.
   */
  private val ideContext = IDEContext().apply {
    // The current file is split into prefix, cursor position and suffix.
    currentFile = File().apply {
      // Locale.ROOT keeps the lowercasing independent of the user's default locale.
      codeLanguage = req.mimeType.displayName().lowercase(Locale.ROOT)
      filePath = req.filePath
      // Order matters: the prefix, then an empty selected segment that marks the cursor, then the
      // suffix.
      segments = listOf(
        FileSegment().setContent(req.prefix),
        FileSegment().setIsSelected(true),
        FileSegment().setContent(req.suffix),
      )
    }
    // Related files carry only path and content, with no language or segments.
    otherFiles = req.relatedFiles.map {
      File().apply {
        content = it.content
        filePath = it.path
      }
    }
  }

  internal val completeCodeRequest = CompleteCodeRequest().also {
    it.project = gcpProject
    it.requestId = requestId
    it.ideContext = ideContext
    it.metadata = PluginInfoUtil.buildClientMetadata()
    // When citations are off, the flag is left unset rather than set to false.
    if (service<RecitationGutterService>().promptCitationsEnabled()) {
      it.enablePromptEnhancement = true
    }
  }

  internal val generateCodeRequest = GenerateCodeRequest().also {
    it.project = gcpProject
    it.requestId = requestId
    it.ideContext = ideContext
    it.metadata = PluginInfoUtil.buildClientMetadata()
    if (service<RecitationGutterService>().promptCitationsEnabled()) {
      it.enablePromptEnhancement = true
    }
  }

  companion object {
    /**
     * HTML escaping is disabled, so characters like < and & show up as written in the logged JSON
     * of code.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    fun createForRequest(req: SmlCodeCompletionRequest): CompletionGenerationRequest {
      // If the metadata is not a GenerateMetadata, or its flag is null or false, the completion
      // path is taken; only an explicit true selects generation.
      return when ((req.completionRequestMetadata as? GenerateMetadata)?.isGenerateCodeRequest) {
        true -> GenerationPathRequest(req, gson)
        else -> CompletionPathRequest(req, gson)
      }
    }
  }

  class CompletionPathRequest(req: SmlCodeCompletionRequest, val gson: Gson) : CompletionGenerationRequest(req) {
    override val completionMethod = AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_COMPLETE_CODE

    override suspend fun executeAndGetSuggestions(): SuggestionsWithMetadata {
      backendLogger.info("Complete code request: ${gson.toJson(completeCodeRequest)}")
      val (response, headers) = AiPluginApi.getInstance().completeCode(completeCodeRequest)
      backendLogger.info("Complete code response: $response, trace ID: ${TrackingEvent.getTraceId(headers)}")
      // A missing service fails the request.
      // A null response or missing details clears any earlier status to null.
      service<RagStatusState>().ragStatus = response?.processingDetails?.r

      return SuggestionsWithMetadata(
        (response?.suggestions ?: emptyList()).run {
          // Off a blank line, only single-line suggestions survive: "foo()" is kept, while
          // "foo()\nbar()" is dropped.
          if (req.isOnBlankLine) this
          else this.filterNot { StringUtil.containsLineBreak(it.content) }
        },
        headers,
        response?.processingDetails
      )
    }
  }
  class GenerationPathRequest(val request: SmlCodeCompletionRequest, val gson: Gson) : CompletionGenerationRequest(request) {
    override val completionMethod = AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_GENERATE_CODE

    override suspend fun executeAndGetSuggestions(): SuggestionsWithMetadata {
      // createForRequest builds this class only for GenerateMetadata, which is what makes this
      // cast hold.
      val metadata = request.completionRequestMetadata as GenerateMetadata
      // Marks the job as running for the length of the backend call; the finally block clears it
      // even if the call throws.
      metadata.jobRunningStateReceiver(true)
      try {
        backendLogger.info("Generate code request: ${gson.toJson(generateCodeRequest)}")
        val (response, headers) = AiPluginApi.getInstance().generateCode(generateCodeRequest)
        backendLogger.info("Generate code response: $response, trace ID: ${TrackingEvent.getTraceId(headers)}")
        service<RagStatusState>().ragStatus = response?.processingDetails?.r

        // Unlike the completion path, multi-line suggestions are kept here.
        return SuggestionsWithMetadata(
          (response?.suggestions ?: emptyList()),
          headers,
          response?.processingDetails
        )
      } finally {
        metadata.jobRunningStateReceiver(false)
      }
    }
  }
}
