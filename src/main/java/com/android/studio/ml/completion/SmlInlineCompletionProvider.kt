package com.android.studio.ml.completion

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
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
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JLabel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock

class SmlInlineCompletionProvider : SmlInlineCompletionProviderBase() {
  override val id: InlineCompletionProviderID
    get() = SML_INLINE_COMPLETION_PROVIDER_ID

  override val insertHandler: InlineCompletionInsertHandler
    get() = SmlInlineCompletionInsertHandler

  override val providerPresentation: InlineCompletionProviderPresentation
    get() = SmlInlineCompletionProviderPresentation

  /**
   * Explicit invocations skip debouncing; typing-triggered requests wait 100 ms so rapid
   * keystrokes don't each start a model call.
   */
  override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration =
    if (request.event is InlineCompletionEvent.DirectCall) Duration.ZERO else delayDuration

  // Debounce delay for completions that are not invoked directly.
  private val delayDuration = 100L.toDuration(DurationUnit.MILLISECONDS)
  private val clock = Clock.System

  override suspend fun getSuggestionDebounced(
    request: InlineCompletionRequest
  ): InlineCompletionSuggestion {
    // Latency is measured from before the debounce wait. A typing trigger handled at t=350 ms
    // records a start of 250 ms; a direct call records 350 ms.
    val requestStartTime = clock.now() - getDebounceDelay(request)
    val editor = request.editor
    val project = request.file.project

    // Do not offer completion if there is a focused lookup.
    if (LookupManager.getActiveLookup(editor)?.isFocused == true) {
      return InlineCompletionSuggestion.Empty
    }

    val file = request.file.virtualFile
    val aiExcludeService = service<StudioBot>().aiExcludeService(project)
    when (aiExcludeService.getExclusionStatus(file!!)) {
      // Exclusion status is not known yet, so no popup is shown, unlike the excluded and
      // out-of-project cases.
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

    val modelFlags = modelProvider.completionModel.flags()

    val completionRequest =
      createSmlCompletionRequest(
        request,
        includeFileContext = modelFlags.isFileContextEnabled,
        codeCompletionMetadata = extractCodeCompletionMetadata(request.event),
      )

    // A null request skips the model call and ends in the no-suggestions branch.
    val completionResponse = completionRequest?.let { modelProvider.completionModel.complete(it) }

    val completionTrigger =
      when (request.event) {
        is InlineCompletionEvent.DirectCall -> CompletionEvent.Trigger.USER
        else -> CompletionEvent.Trigger.AUTOMATIC
      }

    // A missing response is treated the same as one with no suggestions.
    val suggestions = completionResponse?.suggestions ?: emptyList()
    return when {
      suggestions.isNotEmpty() -> {
        // One variant per suggestion, in the model's order, so variant positions line up with
        // originalSuggestionIndices.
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

        // Metrics are recorded only when something can be shown. A non-empty list implies a
        // non-null response, which in turn implies a non-null request, so both non-null assertions
        // hold here.
        SmlInlineCompletionMetricsService.getInstance(editor)
          .recordCompletionResponse(
            response = requireNotNull(completionResponse),
            originalSuggestionIndices = suggestions.map { it.index },
            modelVersion = modelProvider.id,
            trigger = completionTrigger,
            fileType = completionRequest!!.mimeType,
            requestStartTime = requestStartTime,
          )

        // Variants are built before this object is created; getVariants returns that same list
        // every time.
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
   * Returning false here keeps this provider from handling the event at all.
   */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    val request = event.toRequest() ?: return false
    val mimeType = MimeType.forPsiElement(request.file) ?: return false
    val project = request.file.project

    if (!isCompletionEnabled(mimeType, project)) {
      return false
    }

    // Runs on every enabled event, so the same editor may be passed many times.
    SmlInlineCompletionEventListenerService.getInstance().ensureRegistered(request.editor)
    return true
  }

  object SmlInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {
    override fun getTooltip(project: Project?): JComponent = JLabel()
  }

  object SmlInlineCompletionInsertHandler : DefaultInlineCompletionInsertHandler() {
    private val clock = Clock.System

    override fun afterInsertion(
      environment: InlineCompletionInsertEnvironment,
      elements: List<InlineCompletionElement>,
    ) {
      super.afterInsertion(environment, elements)
      // The marker follows the inserted text through later edits, so metrics can still locate it
      // after the document changes.
      val insertedRangeMarker =
        environment.editor.document.createRangeMarker(environment.insertedRange)

      SmlInlineCompletionMetricsService.getInstance(environment.editor)
        .recordCompletionAccepted(clock.now(), insertedRangeMarker)
    }
  }
}
