/*
 * Sends the IDE's code-transform requests to a remote transformCode endpoint and reports usage
 * metrics on what the user did with each result. transform, refine and regenerate all go through
 * doTransform. doTransform builds a request from the first file context's content and caret, calls
 * the backend, records success or failure, and returns the edited files along with a
 * TransformMetadata. That metadata is attached to each TransformResult under
 * AIPLUGIN_TRANSFORM_METADATA. reportSession later reads it back to diff the original and new
 * content, log shown and accepted events, and pass accepted citations to recitation tracking. The
 * top-level functions are metric helpers used along that path.
 */
package com.google.tools.intellij.aiplugin

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.FileContext
import com.android.studio.ml.FileContext.CaretInfo
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformEvent.ErrorCause
import com.android.studio.ml.TransformEvent.ErrorResponse
import com.android.studio.ml.TransformEvent.Phase
import com.android.studio.ml.TransformEvent.SuccessResponse
import com.android.studio.ml.TransformEvent.TransformAccepted
import com.android.studio.ml.TransformEvent.TransformShown
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.TransformService
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.bot.getPsiFile
import com.android.studio.ml.transform.TransformSlashCommand
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.mimetype.displayName
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.Citation
import com.google.api.services.cloudcode_pa.v1internal.model.File
import com.google.api.services.cloudcode_pa.v1internal.model.FileSegment
import com.google.api.services.cloudcode_pa.v1internal.model.IDEContext
import com.google.api.services.cloudcode_pa.v1internal.model.PromptCitation
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails
import com.google.api.services.cloudcode_pa.v1internal.model.Suggestion
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeResponse
import com.google.api.services.cloudcode_pa.v1internal.model.WorkspaceChange
import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.google.cloud.tools.intellij.experimentation.FlagType
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Stopwatch
import com.google.gson.GsonBuilder
import com.google.tools.intellij.aiplugin.analytics.AiPluginIdeSessionTracking
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking
import com.google.tools.intellij.aiplugin.analytics.CompletionCitationMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.CompletionCommonMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.CompletionSuggestionMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.feedback.AiPluginBackendLogger
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.quota.QuotaService
import com.google.tools.intellij.aiplugin.recitation.AcceptedSuggestion
import com.google.tools.intellij.aiplugin.recitation.RecitationTrackingService
import com.google.tools.intellij.aiplugin.transform.AiPluginTransformSlashCommand
import com.google.tools.intellij.aiplugin.transform.convertToCcpaTransformApiCommand
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.google.tools.intellij.aiplugin.util.currentProject
import com.google.tools.intellij.aiplugin.util.getDetectedIntent
import com.google.tools.intellij.aiplugin.util.rag.RagStatusState
import com.google.tools.intellij.aiplugin.util.status
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.util.DiffUtil
import com.intellij.diff.util.TextDiffType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.DumbProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.util.EnumSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Number of characters and number of lines on the new side of this fragment. */
private fun LineFragment.charsAndLines(): Pair<Int, Int> =
  Pair(endOffset2 - startOffset2, endLine2 - startLine2)

/**
 * Return the number of characters and lines that are changed compared to the original content by
 * these changes. Does not count removed lines.
 *
 * It uses a line-based diff algorithm.
 */
@VisibleForTesting
fun getChangedCharactersAndLines(originalContent: String, newContent: String): Pair<Int, Int> {
  return ComparisonManager.getInstance()
    .compareLines(
      originalContent,
      newContent,
      ComparisonPolicy.DEFAULT,
      DumbProgressIndicator.INSTANCE,
    ) // line based diff algorithm
    // Skip any deleted lines
    .asSequence()
    .filter { DiffUtil.getLineDiffType(it) != TextDiffType.DELETED }
    .map {
      // Number of characters, and number of lines
      Pair(it.endOffset2 - it.startOffset2, it.endLine2 - it.startLine2)
    }
    .fold(Pair(0, 0)) { charsAndLinesSum, charsAndLinesItem ->
      Pair(charsAndLinesSum.first + charsAndLinesItem.first, charsAndLinesSum.second + charsAndLinesItem.second)
    }
}

/**
 * Reports that a transform response was offered: one summary event for the whole response, then
 * one response event per file change of the first WorkspaceChange.
 */
fun sendOfferedEvents(metadata: AiPluginTransformService.TransformMetadata, workspaceChanges: List<WorkspaceChange>) {
  // all() is true for an empty list, so a response with no workspace changes is also tracked as
  // offered-empty.
  val errorMessage = if (workspaceChanges.all { it.files.isNullOrEmpty() }) AiPluginTracking.METADATA_AI_COMPANION_INLINE_COMPLETION_OFFERED_EMPTY else null
  val currentMetadata = metadata.metricsMetadata
  UsageTrackerService.getInstance().trackInlineCompletionOffered(
    currentMetadata,
    AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_MODE_TRANSFORM_CODE,
    workspaceChanges.size,
    null,
    null,
    errorMessage,
    metadata.slashCommand,
  )
  // Only the file changes of the first WorkspaceChange are reported.
  workspaceChanges.firstOrNull()?.files?.forEachIndexed { responseIndex, fileChange ->
    val changedContent = fileChange.toString()
    // The response size and line count come from the file change's toString(), and responseIndex
    // is its position in the first WorkspaceChange's file list.
    UsageTrackerService.getInstance().trackInlineCompletionOfferedResponse(
      currentMetadata.copy(
        citationMetadata = CompletionCitationMetricsMetadata(
          citationCount = fileChange.citations?.size ?: 0,
          promptCitationCount = fileChange.promptCitations?.size ?: 0,
        ),
      ),
      CompletionSuggestionMetricsMetadata(
        score = null,
        responseSize = changedContent.length,
        responseLines = AiPluginTracking.countLines(changedContent),
        responseReceivedIndex = responseIndex,
      ),
      AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_MODE_TRANSFORM_CODE,
    )
  }
}

/**
 * Tracks a full accept. The totals are the diff counts computed in reportSession, so the accepted
 * character and line counts are passed as null and isFullAccept is "true".
 */
fun sendAcceptAllEvent(metadata: AiPluginTransformService.TransformMetadata, totalCharacters: Int, totalLines: Int) {
  // suggestion is null when doTransform found no new content, so no accept event is tracked for
  // such results.
  val suggestion = metadata.suggestion ?: return
  UsageTrackerService.getInstance()
    .trackInlineCompletionAccepted(
      metadata.metricsMetadata.copy(
        // Function suggestion citation stats
        citationMetadata =
        CompletionCitationMetricsMetadata(
          citationCount = suggestion.citations?.size ?: 0,
          promptCitationCount = suggestion.promptCitations?.size ?: 0,
        ),
      ),
      // Suggestion metadata
      CompletionSuggestionMetricsMetadata(
        responseSize = totalCharacters,
        responseLines = totalLines,
        score = suggestion.score,
        responseReceivedIndex = metadata.responseReceivedIndex ?: -1,
      ),
      acceptedCharacterCount = null,
      acceptedLineCount = null,
      slashCommand = metadata.slashCommand,
      isFullAccept = "true",
    )
}

fun sendAcceptPartEvent(
  metadata: AiPluginTransformService.TransformMetadata,
  totalCharacters: Int,
  totalLines: Int,
  acceptPart: TransformResultEvent.AcceptPart,
) {
  // Skip any deleted lines
  if (DiffUtil.getLineDiffType(acceptPart.lineFragment) == TextDiffType.DELETED) return
  val (acceptedCharacters, acceptedLines) = acceptPart.lineFragment.charsAndLines()
  // The DELETED check above runs first, so removed-only fragments return before the suggestion is
  // even read.
  val suggestion = metadata.suggestion ?: return
  UsageTrackerService.getInstance()
    .trackInlineCompletionAccepted(
      metadata.metricsMetadata.copy(
        // Function suggestion citation stats
        citationMetadata =
        CompletionCitationMetricsMetadata(
          citationCount = suggestion.citations?.size ?: 0,
          promptCitationCount = suggestion.promptCitations?.size ?: 0,
        ),
      ),
      // Suggestion metadata
      CompletionSuggestionMetricsMetadata(
        responseSize = totalCharacters,
        responseLines = totalLines,
        score = suggestion.score,
        responseReceivedIndex = metadata.responseReceivedIndex ?: -1,
      ),
      acceptedCharacterCount = acceptedCharacters,
      acceptedLineCount = acceptedLines,
      slashCommand = metadata.slashCommand,
      isFullAccept = "false",
    )
}

/**
 * Sends this event through the shared MetricsReporter, which keeps call sites short in
 * reportSession and transform.
 */
@Suppress("UnstableApiUsage")
fun TransformEvent.log() = MetricsReporter.getInstance().logTransformEvent(this)

/**
 * The when is exhaustive over the two request subtypes, so adding a subtype requires a new branch
 * here.
 */
val TransformRequest.kind: TransformEvent.Kind
  get() =
    when (this) {
      is TransformRequest.DocumentElement -> TransformEvent.Kind.DOCUMENT
      is TransformRequest.CustomTransform -> TransformEvent.Kind.CUSTOM
    }

/** Determine the phase of the transform request. */
fun getPhase(result: TransformResult, isFirstTransform: Boolean): TransformEvent.Phase =
  if (isFirstTransform) {
    // Only the first result of a session counts as the initial transform, whatever its
    // regenerationCount.
    TransformEvent.Phase.INITIAL_TRANSFORM
  } else if (result.regenerationCount == 0) {
    // For later results, a regenerationCount of 0 means the result came from refine. regenerate
    // adds 1 to the count (for example 0 to 1), so such a result reports REGENERATE.
    TransformEvent.Phase.REFINE
  } else {
    TransformEvent.Phase.REGENERATE
  }

/**
 * TransformService backed by the transformCode API. Each public transform entry point returns a
 * kotlin.Result, so exceptions, including failed require checks, become failures instead of
 * propagating.
 */
class AiPluginTransformService : TransformService {
  private val logger = Logger.getInstance(AiPluginTransformService::class.java)

  private val backendLogger = AiPluginBackendLogger.INSTANCE

  /**
   * Supported features are fixed by SUPPORTED_FEATURES in the companion.
   */
  override fun supportsFeature(feature: TransformService.Feature): Boolean {
    return feature in SUPPORTED_FEATURES
  }

  /**
   * Handles the first request of a transform session. It logs a Request event and a success or
   * error response event, always tagged with the INITIAL_TRANSFORM phase.
   */
  override suspend fun transform(
    request: TransformRequest,
    project: Project,
  ): kotlin.Result<TransformResult> {
    return runCatching {
        // A DocumentElement request fails here, and runCatching turns the failure into a failed
        // Result.
        require(request is TransformRequest.CustomTransform) {
          "Transform backend currently only supports custom transforms"
        }

        require(request.fileContexts.isNotEmpty()) { "Transform requires at least 1 file context." }
        val phase = Phase.INITIAL_TRANSFORM
        // Only the first file context is used. single() below throws unless the context has
        // exactly one caret.
        val fileContext = request.fileContexts.first()
        (
          TransformEvent.Request(
            fileContext.file,
            fileContext.caretInfos.single().selectionRange.length,
            fileContext.file.length.toInt(),
            request.kind,
            phase,
          )
        ).log()
        // The inner runCatching logs the outcome with the time elapsed since the request was
        // created, then getOrThrow rethrows any error so the outer runCatching returns it.
        // doTransform already catches errors from the backend call itself and returns an empty
        // file list.
        val transformResult =
          runCatching { doTransform(request.query, request.slashCommand, fileContext) }
            .onFailure { exception ->
              (
                ErrorResponse(
                  ErrorCause.RUNTIME_EXCEPTION,
                  exception::class.java,
                  request.kind,
                  null,
                  phase,
                )
              ).log()
            }
            .onSuccess {
              (
                SuccessResponse(
                  SmlMetadata.NONE,
                  request.creationTimeMark.elapsedNow(),
                  request.kind,
                  phase,
                )
              ).log()
            }
            .getOrThrow()
        // The metadata is stored on the result so reportSession can later read the original
        // content, suggestion and metrics for it.
        TransformResult(
          originalRequest = request,
          displayQuery = request.query,
          modifiedFiles = transformResult.files,
          slashCommand = request.slashCommand,
        )
          .apply { putUserData(AIPLUGIN_TRANSFORM_METADATA, transformResult.metadata) }
      }
  }

  /**
   * Refines with a new query against the first file context of the session's original request and
   * keeps the previous slash command. Unlike transform, it logs no Request or response events.
   */
  override suspend fun refine(
    query: String,
    previousResult: TransformResult,
  ): kotlin.Result<TransformResult> {
    return runCatching {
      val fileContext = previousResult.originalRequest.fileContexts.first()
      val metadata = doTransform(query, previousResult.slashCommand, fileContext)
      return@runCatching TransformResult(
          originalRequest = previousResult.originalRequest,
          displayQuery = query,
          modifiedFiles = metadata.files,
          slashCommand = previousResult.slashCommand,
        )
        .apply { putUserData(AIPLUGIN_TRANSFORM_METADATA, metadata.metadata) }
    }
  }

  /**
   * Reruns the original query and slash command. The regeneration count is one more than the
   * previous result's count, which getPhase uses to report REGENERATE.
   */
  override suspend fun regenerate(previousResult: TransformResult): kotlin.Result<TransformResult> =
    runCatching {
      val originalRequest = previousResult.originalRequest
      require(originalRequest is TransformRequest.CustomTransform) {
        "Transform backend currently only supports custom transforms"
      }

      val fileContext = originalRequest.fileContexts.first()
      val metadata =
        doTransform(originalRequest.query, previousResult.slashCommand, fileContext)
      return@runCatching TransformResult(
          originalRequest = originalRequest,
          displayQuery = originalRequest.query,
          modifiedFiles = metadata.files,
          regenerationCount = previousResult.regenerationCount + 1,
          slashCommand = previousResult.slashCommand,
        )
        .apply { putUserData(AIPLUGIN_TRANSFORM_METADATA, metadata.metadata) }
    }

  /**
   * Processes every result of a finished session in order. The first one gets the initial phase.
   * Results without attached metadata are skipped.
   */
  override fun reportSession(transformSessionReport: TransformSessionReport) {
    for ((index, event) in transformSessionReport.events.asSequence().withIndex()) {
      val transformResult = event.key
      val isFirst = index == 0
      val metadata = transformResult.getUserData(AIPLUGIN_TRANSFORM_METADATA) ?: continue
      val originalTransform = metadata.originalContent
      // When the result has no modified files, the new content is "", so the diff below counts no
      // changed characters or lines.
      val afterTransform =
        transformResult.modifiedFiles.firstOrNull()?.newContent ?: ""

      // These totals feed both the full-accept and the partial-accept events.
      val (acceptedChars, changedLines) =
        getChangedCharactersAndLines(originalTransform, afterTransform)

      val promptKind = transformResult.originalRequest.kind

      // If AcceptedAll and AcceptedPart are both present, use only AcceptedAll.
      val events = filterEvents(event.value)
      // Recitation entries and the annotator restart use the first file of the original request.
      val previewFile = transformResult.originalRequest.fileContexts.first().file
      // Set only when at least one accepted suggestion reached RecitationTrackingService, so the
      // annotator is restarted at most once per result.
      var wasSuggestionAccepted = false

      events.forEach {
        when (it) {
          is TransformResultEvent.Display -> {
            (
              TransformShown(
                metadata = SmlMetadata.NONE,
                kind = promptKind,
                phase = getPhase(transformResult, isFirst),
              )
            ).log()
          }
          is TransformResultEvent.AcceptAll -> {
            // The whole suggestion is recorded for recitation, but only when a current project is
            // available.
            sendAcceptAllEvent(metadata = metadata, acceptedChars, changedLines)
            (
              TransformAccepted(
                metadata = SmlMetadata.NONE,
                kind = promptKind,
                phase = getPhase(transformResult, isFirst),
              )
            ).log()
            currentProject?.let { project ->
              RecitationTrackingService.getInstance(project)
                .addAcceptedSuggestion(previewFile, metadata.suggestion)
              wasSuggestionAccepted = true
            }
          }

          is TransformResultEvent.AcceptPart -> {
            sendAcceptPartEvent(
              metadata = metadata,
              totalCharacters = acceptedChars,
              totalLines = changedLines,
              acceptPart = it,
            )
            (
              TransformAccepted(
                metadata = SmlMetadata.NONE,
                kind = promptKind,
                phase = getPhase(transformResult, isFirst),
              )
            ).log()
            // A partial accept records only the citations that overlap the accepted fragment, each
            // as its own AcceptedSuggestion.
            if (metadata.suggestion != null) {
              val acceptedSuggestions =
                createSuggestionsForAcceptedPart(metadata.suggestion, it.lineFragment)
              currentProject?.let { project ->
                for (suggestion in acceptedSuggestions) {
                  RecitationTrackingService.getInstance(project)
                    .addAcceptedSuggestion(previewFile, suggestion)
                  wasSuggestionAccepted = true
                }
              }
            }
          }
        }
      }
      // Restarting the daemon makes the external annotator run again over the newly tracked
      // suggestions.
      if (wasSuggestionAccepted) {
        triggerRecitationExternalAnnotator(previewFile)
      }
    }
  }

  /**
   * Triggers the [com.intellij.lang.annotation.ExternalAnnotator] on the [VirtualFile] via
   * [DaemonCodeAnalyzer.restart].
   */
  private fun triggerRecitationExternalAnnotator(file: VirtualFile) {
    // Does nothing when there is no current project or the file has no PSI file.
    val project = currentProject ?: return
    val psiFile = file.getPsiFile(project) ?: return
    DaemonCodeAnalyzer.getInstance(project).restart(psiFile)
  }

  /**
   * Filters out unneeded [TransformResultEvent]. If AcceptedAll and AcceptedPart are both present,
   * use only AcceptedAll.
   */
  private fun filterEvents(events: List<TransformResultEvent>): List<TransformResultEvent> {
    // Dropping AcceptPart events when an AcceptAll exists keeps the same text from being counted
    // as both fully and partially accepted.
    if (events.any { it is TransformResultEvent.AcceptAll }) {
      return events.filter { it !is TransformResultEvent.AcceptPart }
    }
    return events
  }

  /**
   * Given a [Suggestion] returned from the code completion API and the resulting [lineFragment] on
   * the current [VirtualFile], create a list of new [AcceptedSuggestion] for every citation and
   * prompt citation of the [Suggestion] whose range intersects with the [lineFragment], with the
   * indices made relative to the cited text.
   */
  @VisibleForTesting
  fun createSuggestionsForAcceptedPart(
    suggestion: Suggestion,
    lineFragment: LineFragment,
  ): List<AcceptedSuggestion> {
    // The fragment's offsets are on its new side, and the citation indices are positions in
    // suggestion.content. doTransform sets that content to the returned new text.
    val fragmentRange = TextRange(lineFragment.startOffset2, lineFragment.endOffset2)
    val acceptedSuggestions = mutableListOf<AcceptedSuggestion>()

    for (citation in suggestion.citations ?: listOf()) {
      // Example: a fragment spanning 10..30 and a citation spanning 25..40 intersect. The new
      // citation spans 0..15, and suggestedCode is content.substring(25, 40).
      val citationRange = TextRange(citation.startIndex.toInt(), citation.endIndex.toInt())
      if (fragmentRange.intersects(citationRange)) {
        // Intersect. Convert the provided citation to be in the AcceptedSuggestion's range space
        // and add it to the list of accepted suggestions for citations.
        val newCitation =
          Citation().apply {
            uri = citation.uri
            license = citation.license
            startIndex = 0L
            endIndex = citation.endIndex - citation.startIndex
          }

        // suggestedCode is the full cited span, even when the fragment overlaps only part of it.
        acceptedSuggestions.add(
          AcceptedSuggestion(
            suggestedCode = suggestion.content.substring(citation.startIndex.toInt(), citation.endIndex.toInt()),
            citations = mutableListOf(newCitation),
          )
        )
      }
    }

    // Prompt citations follow the same overlap and re-basing rule as the code citations above,
    // keeping repositoryUri and filepath.
    for (citation in suggestion.promptCitations ?: listOf()) {
      val citationRange = TextRange(citation.startIndex.toInt(), citation.endIndex.toInt())
      if (fragmentRange.intersects(citationRange)) {
        // Intersect. Convert the provided citation to be in the AcceptedSuggestion's range space
        // and add it to the list of accepted suggestions for prompt citations.
        val newCitation =
          PromptCitation().apply {
            repositoryUri = citation.repositoryUri
            filepath = citation.filepath
            startIndex = 0L
            endIndex = citation.endIndex - citation.startIndex
          }

        acceptedSuggestions.add(
          AcceptedSuggestion(
            suggestedCode = suggestion.content.substring(citation.startIndex.toInt(), citation.endIndex.toInt()),
            promptCitations = mutableListOf(newCitation),
          )
        )
      }
    }

    return acceptedSuggestions
  }

  /**
   * The available slash commands are all entries of AiPluginTransformSlashCommand.
   */
  override fun slashCommands(): List<TransformSlashCommand> = AiPluginTransformSlashCommand.entries.toList()

  /** Requests the transformation and returns the modified files along with their metadata. */
  @RequiresBackgroundThread
  private suspend fun doTransform(
    query: String,
    slashCommand: TransformSlashCommand?,
    fileContext: FileContext,
  ): TransformResultWithMetadata {
    // The lowercased language name goes both into the request and into every metrics record for
    // this call.
    val language = displayName(fileContext.lang).lowercase()
    // The file content is read inside a read action. The same string is later used as
    // originalContent and compared with the new text.
    val fileContent = runReadAction { fileContext.content() }

    val request =
      TransformCodeRequest().apply {
        // request.project is later used as the project ID in both metrics and TransformMetadata.
        project = service<CaicProjectService>().caicProjectId.value
        requestId = RequestId.create()
        metadata = PluginInfoUtil.buildClientMetadata()
        userPrompt = query
        // A null slash command, or one that is not an AiPluginTransformSlashCommand, is sent as
        // "NO_COMMAND".
        command =
          (slashCommand as? AiPluginTransformSlashCommand)?.let { convertToCcpaTransformApiCommand(it) }
            ?: "NO_COMMAND"
        ideContext =
          IDEContext().apply {
            currentFile =
              File().apply {
                codeLanguage = language
                filePath = fileContext.file.path
                // Only the first caret's selection is sent, as the segment split produced by
                // getSegments.
                this.segments = getSegments(fileContent, fileContext.caretInfos.first())
              }
          }
        // Prompt enhancement is requested only when the prompt-citation experiment flag is on.
        enablePromptEnhancement =
          this@AiPluginTransformService.displayPromptCitations()
      }

    val ideSessionIndex =
      service<AiPluginIdeSessionTracking>()
        .ideSessionIndex
        .toString()
    // Each call increments the shared counter, so every request gets its own completion index in
    // metrics.
    val completionIndex =
      service<AiPluginCompletionIndexCounter>()
        .incrementAndGet()
        .toString()
    val completionMethod = AiPluginTracking.METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_TRANSFORM_CODE
    val metadata = CompletionCommonMetricsMetadata(
            request.project,
            completionIndex,
            completionMethod,
            language,
            ideSessionIndex,
            null,
            null,
            null)

    // This base metadata has no response data. The failure path returns it unchanged, while the
    // success path copies it with headers, processing details and the suggestion.
    val transformMetadata =
      TransformMetadata(
        projectId = request.project,
        language = language,
        ideSessionIndex, completionIndex,
        originalContent = fileContent,
        completionMethod,
        metricsMetadata = metadata,
        slashCommand = slashCommand?.command ?: "natural_language",
      )

    // disableHtmlEscaping keeps characters such as quotes and angle brackets readable in the
    // logged request.
    val requestAsString = gson.toJson(request)
    backendLogger.info("Transform code request: $requestAsString")
    // The stopwatch starts before the call, so both the success and the failure tracking report
    // full request latency.
    val stopwatch = Stopwatch.createStarted()

    return try {
      // executeUnparsed keeps the raw HTTP response, so the headers stay available for the trace
      // ID and metrics after parsing.
      val httpResponse = AiPluginApi.getInstance().getAIPluginPrivateClient()
        .v1internal()
        .transformCode(request)
        .executeUnparsed()
      val response = httpResponse.parseAs(TransformCodeResponse::class.java)
      val headers = httpResponse.headers

      val traceId = TrackingEvent.getTraceId(headers)
      backendLogger.info("Transform code response: $response, trace ID: $traceId")
      // The RAG status from the processing details is stored for other components. It is set to
      // null when the response has none.
      service<RagStatusState>().ragStatus = response?.processingDetails?.r

      // Citation counts are summed over every file of every workspace change, with missing lists
      // counted as zero.
      val numCitations =
        response.workspaceChanges?.sumOf { workspaceChange ->
          workspaceChange.files?.sumOf { fileChange -> fileChange.citations?.size ?: 0 } ?: 0
        } ?: 0
      val numPromptCitations =
        response.workspaceChanges?.sumOf { workspaceChange ->
          workspaceChange.files?.sumOf { fileChange -> fileChange.promptCitations?.size ?: 0 } ?: 0
        } ?: 0

      val citationMetricsMetadata =
        CompletionCitationMetricsMetadata(
          citationCount = numCitations, promptCitationCount = numPromptCitations)

      val metricsMetadata =
        metadata.copy(
          processingDetails = response.processingDetails,
          responseHeader = headers,
          citationMetadata = citationMetricsMetadata,
        )

        // A successful call clears any earlier quota-exhausted state.
        QuotaService.getInstance().resetCompletionQuotaLimit()
        UsageTrackerService.getInstance().trackLsInlineCompletionSuccess(metricsMetadata, stopwatch.elapsed(), workspaceChangesCount = response.workspaceChanges?.size ?: 0, detectedIntent = response?.detectedIntent?.label)

        val offeredTransformMetadata =
        transformMetadata.copy(
          metricsMetadata = metricsMetadata,
          headers = headers,
          processingDetails = response.processingDetails,
        )

        // Offered events use the metadata with headers and processing details but without the
        // suggestion, which is built below.
        sendOfferedEvents(offeredTransformMetadata, response?.workspaceChanges ?: listOf())

      // Only the first file of the first workspace change is used. If either list is empty, get(0)
      // throws, and the catch below handles it like a failed request.
      val newFile = response.workspaceChanges?.get(0)?.files?.get(0)
      // Returned text identical to the current content counts as no change, which gives no edited
      // file and a null suggestion.
      val hasNewContent = newFile != null && newFile.newText != fileContent

      val newParts =
        if (hasNewContent)
          listOf(
            ModifiedFile.EditedFile(
              fileContext.file,
              newFile!!.newText,
            )
          )
        else listOf()

      // Prompt citations are kept only when the experiment flag is on. Otherwise they are replaced
      // with an empty list.
      val suggestion =
        if (hasNewContent)
          Suggestion()
            .setContent(newFile!!.newText)
            .setCitations(newFile.citations)
            .setPromptCitations(if (displayPromptCitations()) newFile.promptCitations else emptyList())
        else null

      // Update the suggestion with the complete information
      val transformMetadataWithMetrics =
        transformMetadata.copy(
          metricsMetadata = metricsMetadata,
          headers = headers,
          processingDetails = response.processingDetails,
          suggestion = suggestion
        )

      // The returned metadata carries the suggestion, which the accept helpers and reportSession
      // depend on.
      return TransformResultWithMetadata(newParts, transformMetadataWithMetrics)
    } catch (t: Throwable) {
      // The trace ID is read only from JSON response errors. Any other throwable is logged with
      // "none".
      val traceId = (t as? GoogleJsonResponseException)?.headers?.let { TrackingEvent.getTraceId(it)} ?: "none"
      backendLogger.warn("Transform code failed, trace ID: $traceId", t)
      logger.info("Failed to transformCode", t)

      // A detected intent of explain_code, unsupported or unknown sends the query to chat instead
      // of showing an error banner.
      if ((t as? GoogleJsonResponseException)?.getDetectedIntent() in listOf("explain_code", "unsupported", "unknown")) {
          forwardQueryToChat(query, fileContext)
      } else {
          // A RESOURCE_EXHAUSTED status marks the completion quota as exhausted before the error
          // banner is considered.
          if (t is GoogleJsonResponseException && t.status() == Status.RESOURCE_EXHAUSTED) {
            QuotaService.getInstance().setCompletionQuotaLimitExhausted(t)
          }

          // A banner is shown only when the active model provider turns the throwable into a model
          // error.
          ModelProvider.activeModelProvider()
                  .errorHandler
                  .convertExceptionToModelError(t, ErrorHandler.ErrorSource.TransformCode)
              ?.let {
                  AiPluginNotificationService.getInstance().notifyErrorInEditorBanner(it)
              }
      }

      // Failure tracking uses the pre-response metadata, since no headers or processing details
      // are available.
      UsageTrackerService.getInstance().trackLsInlineCompletionFailure(metadata, stopwatch.elapsed(), t, detectedIntent = (t as? GoogleJsonResponseException)?.getDetectedIntent())
      // The caller receives no edited files, and the metadata has no suggestion.
      return TransformResultWithMetadata(listOf(), transformMetadata)
    }
  }

  /**
   * Switches to the EDT, where the chat forwarding body runs.
   */
  private suspend fun forwardQueryToChat(query: String, fileContext: FileContext): Unit = withContext(Dispatchers.EDT) {
    forwardQueryToChatBody(fileContext, query)
  }

  /**
   * Splits the content into the text before the selection, the selection itself marked as
   * selected, and the text after it. For "abcdef" with selection 2..4 the segments are "ab", "cd"
   * and "ef". With no selection, both bounds are the caret offset, so the middle segment is empty.
   */
  private fun getSegments(fileContent: String, caretInfo: CaretInfo): List<FileSegment> {
    val selectionStart: Int
    val selectionEnd: Int
    if (caretInfo.hasSelection()) {
      selectionStart = caretInfo.selectionRange.startOffset
      selectionEnd = caretInfo.selectionRange.endOffset
    } else {
      selectionStart = caretInfo.offset
      selectionEnd = caretInfo.offset
    }
    return listOf(
      FileSegment().setContent(fileContent.substring(0, selectionStart)),
      FileSegment().setContent(fileContent.substring(selectionStart, selectionEnd)).setIsSelected(true),
      FileSegment().setContent(fileContent.substring(selectionEnd)),
    )
  }

  /**
   * Returns "" when there is no selection. The chat forwarding body relies on this to skip the
   * code block.
   */
  internal fun getSelectedCode(fileContent: String, caretInfo: CaretInfo): String {
    return if (caretInfo.hasSelection()) {
      fileContent.substring(caretInfo.selectionRange.startOffset, caretInfo.selectionRange.endOffset)
    } else {
      ""
    }
  }

  /**
   * Per-call data attached to each TransformResult. originalContent is the diff baseline in
   * reportSession. suggestion and metricsMetadata drive the accept events. slashCommand is the
   * command name or "natural_language".
   */
  data class TransformMetadata(
    val projectId: String?,
    val language: String,
    val sessionIndex: String,
    val completionIndex: String,
    val originalContent: String,
    val completionMethod: String,
    val metricsMetadata: CompletionCommonMetricsMetadata,
    val headers: HttpHeaders? = null,
    val processingDetails: ServerProcessingDetails? = null,
    val suggestion: Suggestion? = null,
    val responseReceivedIndex: Int? = null,
    val slashCommand: String
  )

  /**
   * Pairs the edited files with their metadata. The file list is empty on failure or when nothing
   * changed.
   */
  data class TransformResultWithMetadata(
    val files: List<ModifiedFile>,
    val metadata: TransformMetadata,
  )

  /** Whether [PromptCitation]s are requested and kept, as set by [displayPromptRecitationsFlag]. */
  private fun displayPromptCitations(): Boolean =
    service<ExperimentationFlagsService>().getValue(displayPromptRecitationsFlag)

  /**
   * The metadata key, the supported features, the experiment flag and the request serializer are
   * shared by all instances.
   */
  companion object {
    /**
     * Key under which each TransformResult carries its TransformMetadata between the transform
     * methods and reportSession.
     */
    @VisibleForTesting
    val AIPLUGIN_TRANSFORM_METADATA: Key<TransformMetadata> =
      Key.create("aiplugin.transform.metadata")

    /**
     * The only features supportsFeature reports as available.
     */
    private val SUPPORTED_FEATURES =
      EnumSet.of(
        TransformService.Feature.GENERATE_CODE,
        TransformService.Feature.CUSTOM_TRANSFORMATION,
        TransformService.Feature.SLASH_COMMAND,
      )

    /**
     * If enabled, transform requests enable prompt enhancement and suggestions keep their
     * [PromptCitation] values.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val displayPromptRecitationsFlag: ExperimentFlag<Boolean> =
      ExperimentFlag(
        experimentName = "DuetAICodeTransform__display_prompt_recitations",
        productionDefault = false,
        FlagType.BOOLEAN,
      )

    /**
     * Used only to write requests to the backend log.
     */
    private val gson =
      GsonBuilder().disableHtmlEscaping().create() // keep quotes and symbols in plain text
  }
}
