/*
 * Supplies inline code suggestions in the editor from the active model provider's completion
 * model, gated by onboarding state, settings, language support and AI-exclude status. The platform
 * calls isEnabled first, which runs isCompletionEnabled and registers an editor event listener.
 * After the debounce delay it calls getSuggestionDebounced, which builds an
 * SmlCodeCompletionRequest from the text around the caret plus optional editor-history files,
 * sends it to the model and wraps each returned suggestion as one colored variant. Both the
 * response and any later insertion are reported to SmlInlineCompletionMetricsService for the same
 * editor; the insertion is reported from the insert handler.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionColorTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.readText
import javax.swing.JComponent
import javax.swing.JLabel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import org.jetbrains.annotations.VisibleForTesting

class SmlInlineCompletionProvider : SmlInlineCompletionProviderBase() {
  override val id: InlineCompletionProviderID
    get() = SML_INLINE_COMPLETION_PROVIDER_ID

  override val insertHandler: InlineCompletionInsertHandler
    get() = SmlInlineCompletionInsertHandler

  override val providerPresentation: InlineCompletionProviderPresentation
    get() = SmlInlineCompletionProviderPresentation

  /**
   * Direct calls, meaning explicit user invocation, skip the wait; every other event waits
   * delayDuration, which is initialized when the object is constructed and so is set before any
   * call.
   */
  override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration =
    if (request.event is InlineCompletionEvent.DirectCall) Duration.ZERO else delayDuration

  // Debounce delay for completions that are not invoked directly.
  private val delayDuration = 100L.toDuration(DurationUnit.MILLISECONDS)
  /**
   * Timestamps the request start that is passed to the metrics service.
   */
  private val clock = Clock.System

  override suspend fun getSuggestionDebounced(
    request: InlineCompletionRequest
  ): InlineCompletionSuggestion {
    // The debounce delay is subtracted so the start time marks the triggering event rather than
    // the end of the wait; for example, now = T with an automatic trigger gives T − 100 ms, and a
    // direct call gives T.
    val requestStartTime = clock.now() - getDebounceDelay(request)
    val editor = request.editor
    val project = request.file.project

    // Do not offer completion if there is a focused lookup.
    if (LookupManager.getActiveLookup(editor)?.isFocused == true) {
      return InlineCompletionSuggestion.Empty
    }

    val file = request.file.virtualFile
    val aiExcludeService = service<StudioBot>().aiExcludeService(project)
    // Only ALLOWED lets the request continue. Every other status returns an empty suggestion, and
    // the excluded and out-of-project cases also pass a reason to the popup hook.
    when (aiExcludeService.getExclusionStatus(file!!)) {
      AiExcludeService.ExclusionStatus.INDEXING -> return InlineCompletionSuggestion.Empty // Not ready yet.
      AiExcludeService.ExclusionStatus.EXCLUDED -> {
        showNoResultForDirectInvocationPopup(request) {
          SmlBundle.message("sml.completion.directInvocation.fileInAiExclude")
        }
        return InlineCompletionSuggestion.Empty
      }
      AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
        showNoResultForDirectInvocationPopup(request) {
          SmlBundle.message("sml.completion.directInvocation.fileNotInProjectOrVcs")
        }
        return InlineCompletionSuggestion.Empty
      }
      AiExcludeService.ExclusionStatus.ALLOWED -> {}
    }

    val modelProvider = ModelProvider.activeModelProvider()

    // The model's flags decide whether editor-history files are attached as extra context.
    val modelFlags = modelProvider.completionModel.flags()

    // The result is null only when the file has no MIME type; then no model call is made and the
    // empty branch below is taken.
    val completionRequest =
      request.createSmlCompletionRequest(
        includeRelatedFiles = modelFlags.isFileContextEnabled,
        completionRequestMetadata = extractCodeCompletionMetadata(request.event),
      )

    val completionResponse = completionRequest?.let { modelProvider.completionModel.complete(it) }

    // The trigger is recorded with the metrics: USER for a direct call, AUTOMATIC for anything
    // else.
    val completionTrigger =
      when (request.event) {
        is InlineCompletionEvent.DirectCall -> CompletionEvent.Trigger.USER
        else -> CompletionEvent.Trigger.AUTOMATIC
      }

    // A null response and an empty suggestion list are handled the same way, by the no-suggestions
    // branch.
    val suggestions = completionResponse?.suggestions ?: emptyList()
    return when {
      suggestions.isNotEmpty() -> {
        // Order is preserved, so variant i shows suggestions[i] as a single colored text element.
        val inlineCompletionVariants =
          suggestions.map { suggestion ->
            InlineCompletionVariant.build {
              emit(
                InlineCompletionColorTextElement(
                  suggestion.completion,
                  InlineCompletionFontUtils::color,
                )
              )
            }
          }

        // Metrics are recorded only when there are suggestions. Non-empty suggestions imply a
        // non-null response, which in turn came from a non-null completionRequest, so neither
        // assertion can fail here. Each suggestion's own index is passed so metrics can match
        // variants to the model's numbering.
        SmlInlineCompletionMetricsService.getInstance(editor)
          .recordCompletionResponse(
            completionResponse = requireNotNull(completionResponse),
            originalSuggestionIndices = suggestions.map { it.index },
            modelId = modelProvider.id,
            trigger = completionTrigger,
            mimeType = completionRequest!!.mimeType.toString(),
            requestStartTime = requestStartTime,
          )

        // Variants are built eagerly before returning, so getVariants just hands back the finished
        // list.
        object : InlineCompletionSuggestion {
          override suspend fun getVariants(): List<InlineCompletionVariant> =
            inlineCompletionVariants
        }
      }
      else -> {
        showNoResultForDirectInvocationPopup(request) {
          SmlBundle.message("sml.completion.directInvocation.noSuggestions")
        }
        InlineCompletionSuggestion.Empty
      }
    }
  }

  /**
   * Returns false when the event yields no request, the file has no MIME type, or
   * isCompletionEnabled rejects it. The listener registration is requested on every enabled check,
   * not only the first.
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    val request = event.toRequest() ?: return false
    val mimeType = MimeType.forPsiElement(request.file) ?: return false
    val project = request.file.project

    if (!isCompletionEnabled(mimeType, project)) {
      return false
    }

    SmlInlineCompletionEventListenerService.getInstance().ensureRegistered(request.editor)
    return true
  }

  object SmlInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {
    /**
     * The tooltip is an empty label.
     */
    override fun getTooltip(project: Project?): JComponent = JLabel()
  }

  object SmlInlineCompletionInsertHandler : DefaultInlineCompletionInsertHandler() {
    private val clock = Clock.System

    override fun afterInsertion(
      environment: InlineCompletionInsertEnvironment,
      elements: List<InlineCompletionElement>,
    ) {
      super.afterInsertion(environment, elements)
      // A range marker follows the inserted text through later document edits, so metrics can
      // still locate it after the user keeps typing.
      val insertedRangeMarker =
        environment.editor.document.createRangeMarker(environment.insertedRange)

      SmlInlineCompletionMetricsService.getInstance(environment.editor)
        .recordCompletionAccepted(clock.now(), insertedRangeMarker)
    }
  }
}


/**
 * Caps how many editor-history files are considered as related context.
 */
private const val MAX_RELATED_FILES = 10

/**
 * One character budget shared by all related files together, not a per-file limit.
 */
@VisibleForTesting const val MAX_RELATED_FILE_CHARS = 50000

@VisibleForTesting
val SML_INLINE_COMPLETION_PROVIDER_ID: InlineCompletionProviderID = InlineCompletionProviderID("SmlInlineCompletionProvider")

/**
 * Back-end metadata for one direct completion request (for example a code-generation request),
 * put on the editor by whoever invokes the completion; read and cleared here.
 */
val CODE_COMPLETION_METADATA: Key<Any> = Key.create("sml.completion.requestMetadata")

/**
 * Returns metadata only for DirectCall events and clears the key as it reads, so the same metadata
 * is not attached to a later request. Returns null for other events or when nothing was set.
 */
fun extractCodeCompletionMetadata(event: InlineCompletionEvent): Any? {
  val editor = (event as? InlineCompletionEvent.DirectCall)?.editor ?: return null
  return editor.getUserData(CODE_COMPLETION_METADATA)?.also { editor.putUserData(CODE_COMPLETION_METADATA, null) }
}

/**
 * Checks whether the line containing the request's end offset consists only of whitespace.
 */
private fun InlineCompletionRequest.isOnBlankLine(): Boolean {
  val lineNumber = document.getLineNumber(endOffset)
  val lineStartOffset = document.getLineStartOffset(lineNumber)
  val lineEndOffset = document.getLineEndOffset(lineNumber)
  // An empty line also counts as blank.
  return document.getText(TextRange.create(lineStartOffset, lineEndOffset)).isBlank()
}

/**
 * Reads each file from its loaded document when there is one, so unsaved edits are included;
 * otherwise it reads from disk. Content is cut to the remaining budget: with 50000 chars, a
 * 30000-char file is taken whole, a following 25000-char file is cut to 20000, and the loop then
 * stops.
 */
private fun InlineCompletionRequest.getRelatedFileContext():
  List<SmlCodeCompletionRequest.RelatedFile> {
  val aiExcludeService = service<StudioBot>().aiExcludeService(file.project)
  // Most recent files in editor history first.
  val relatedFiles =
    EditorHistoryManager.getInstance(file.project).fileList.asReversed()
      // The file of the request itself is left out, since its content is already sent in the
      // prefix and suffix fields. AI-excluded files are never sent.
      .filterNot { it == file.virtualFile || aiExcludeService.isFileExcluded(it) }
      .filterNot { it.fileType.isBinary }
      .take(MAX_RELATED_FILES)
  // Used only to label each file CurrentlyOpen or RecentlyOpened.
  val openFiles = FileEditorManager.getInstance(file.project).openFiles.toSet()
  var numCharsLeft = MAX_RELATED_FILE_CHARS
  return buildList {
    for (file in relatedFiles) {
      // Document access is wrapped in a read action. A null document falls back to reading the
      // file's text directly.
      val docContent =
        runReadAction { FileDocumentManager.getInstance().getDocument(file)?.text }
      val content = (docContent ?: file.readText()).take(numCharsLeft)
      add(
        SmlCodeCompletionRequest.RelatedFile(
          file.path,
          content,
          if (openFiles.contains(file)) {
            SmlCodeCompletionRequest.RelatedFileReason.CurrentlyOpen
          } else {
            SmlCodeCompletionRequest.RelatedFileReason.RecentlyOpened
          },
        )
      )
      // take() keeps content.length at or below numCharsLeft, so the budget never goes negative
      // and an equality check suffices.
      numCharsLeft -= (content.length)
      // Stop once the character budget is used up.
      if (numCharsLeft == 0) {
        break
      }
    }
  }
}

/**
 * Splits the whole document at endOffset into prefix and suffix, then attaches the path, MIME
 * type, blank-line flag, related files and metadata.
 */
internal fun InlineCompletionRequest.createSmlCompletionRequest(
  includeRelatedFiles: Boolean,
  completionRequestMetadata: Any?,
): SmlCodeCompletionRequest? {
  val mimeType = MimeType.forPsiElement(file)
  if (mimeType == null) {
    // isEnabled already returns false for files with no MIME type, so reaching here is logged as
    // an error and yields no request.
    logger<InlineCompletionRequest>().error("Execution should never reach this point for an unsupported language.")
    return null
  }
  val content = document.charsSequence
  // For example, document "abcdef" with endOffset 2 gives prefix "ab" and suffix "cdef".
  val prefix = content.take(endOffset).toString()
  val suffix = content.drop(endOffset).toString()
  val path = file.virtualFile?.path ?: file.name

  val relatedFileContext = if (includeRelatedFiles) getRelatedFileContext() else emptyList()

  return SmlCodeCompletionRequest(
    prefix = prefix,
    suffix = suffix,
    filePath = path,
    mimeType = mimeType,
    isOnBlankLine = isOnBlankLine(),
    relatedFiles = relatedFileContext,
    completionRequestMetadata = completionRequestMetadata,
  )
}

/**
 * Checks if code completion is enabled for the given project and mime type.
 */
fun isCompletionEnabled(mimeType: MimeType, project: Project): Boolean {
  // Checks run in order (onboarding, settings, language, provider state), and the first failure
  // returns false.
  val onboarding = project.service<ActiveOnboardingProvider>()
  val instructionsShown = onboarding.shouldShowOnboarding.value
  // In NOT_IMPLEMENTED, completion proceeds only while shouldShowOnboarding is false.
  val currentOnboardingStepRequired =
    when (project.service<ActiveOnboardingProvider>().onboardingState.value.currentState.value) {
      OnboardingState.State.NOT_IMPLEMENTED -> !instructionsShown // Wait for onboarding.
      OnboardingState.State.ONBOARDED -> true // Onboarding is complete.
      // Must be complete to be able to show suggestions.
      else -> return false
    }
  if (!currentOnboardingStepRequired) {
    return false
  }

  val appSettings = service<StudioBotAppSettings>()
  // Both context sharing for this project and the app-wide completion setting must be on.
  val settingsRequired =
    appSettings.isContextSharingEnabled(project) && appSettings.isCodeCompletionEnabled()

  if (!settingsRequired) {
    return false
  }
  val localModelProvider = ModelProvider.activeModelProvider()
  if (!localModelProvider.completionModel.isSupportedLanguage(mimeType)) {
    return false
  }
  // Of the three provider states listed, only Ready enables completion.
  return when (localModelProvider.state) {
    is ModelProvider.State.Ready -> true
    is ModelProvider.State.MissingRequirements -> false
    is ModelProvider.State.Onboarding -> false
  }
}
