package com.google.tools.intellij.aiplugin

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.google.api.services.cloudcode_pa.v1internal.model.WorkspaceChange
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking
import com.google.tools.intellij.aiplugin.analytics.CompletionCitationMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.CompletionSuggestionMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.util.DiffUtil
import com.intellij.diff.util.TextDiffType
import com.intellij.openapi.progress.DumbProgressIndicator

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
  // Sums new-side characters and lines of every non-deleted fragment. E.g. replacing line "b\n"
  // with "c\nd\n" adds 4 characters and 2 lines; a pure deletion adds nothing.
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

fun sendOfferedEvents(metadata: AiPluginTransformService.TransformMetadata, workspaceChanges: List<WorkspaceChange>) {
  // all() is true on an empty list, so receiving no changes also reports "empty".
  val errorMessage = if (workspaceChanges.all { it.files.isNullOrEmpty() }) "empty" else null
  val currentMetadata = metadata.metricsMetadata
  UsageTrackerService.getInstance().trackInlineCompletionOffered(
    currentMetadata,
    "transform_code",
    workspaceChanges.size,
    null,
    null,
    errorMessage,
    metadata.slashCommand,
  )
  // Only the file changes of the first WorkspaceChange are reported.
  workspaceChanges.firstOrNull()?.files?.forEachIndexed { responseIndex, fileChange ->
    val changedContent = fileChange.toString()
    // One response event per file change of the first WorkspaceChange; responseIndex is its
    // position there, and both counts come from its toString() text.
    UsageTrackerService.getInstance().trackInlineCompletionOfferedResponse(
      currentMetadata.copy(
        citationMetadata = CompletionCitationMetricsMetadata(
          citationCount = fileChange.citations?.size ?: 0,
          promptCitationCount = fileChange.promptCitations?.size ?: 0,
        ),
      ),
      CompletionSuggestionMetricsMetadata(
        score = null,
        suggestedLineCount = AiPluginTracking.countLines(changedContent),
        suggestedCharacterCount = changedContent.length,
        responseIndex = responseIndex,
      ),
      "transform_code",
    )
  }
}

fun sendAcceptAllEvent(metadata: AiPluginTransformService.TransformMetadata, totalCharacters: Int, totalLines: Int) {
  // Without a suggestion no accept event is sent.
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
        suggestedCharacterCount = totalCharacters,
        suggestedLineCount = totalLines,
        score = suggestion.score,
        responseIndex = metadata.responseReceivedIndex ?: -1,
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
  // Deleted fragments return above because they have no new-side text. Accepted counts cover only
  // this fragment, while totalCharacters and totalLines are passed through as the suggested
  // counts.
  val (acceptedCharacters, acceptedLines) = acceptPart.lineFragment.charsAndLines()
  // A missing suggestion also suppresses the event, as in sendAcceptAllEvent.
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
        suggestedCharacterCount = totalCharacters,
        suggestedLineCount = totalLines,
        score = suggestion.score,
        responseIndex = metadata.responseReceivedIndex ?: -1,
      ),
      acceptedCharacterCount = acceptedCharacters,
      acceptedLineCount = acceptedLines,
      slashCommand = metadata.slashCommand,
      isFullAccept = "false",
    )
}

@Suppress("UnstableApiUsage")
fun TransformEvent.log() = MetricsReporter.getInstance().logTransformEvent(this)

/**
 * A when expression without else must be exhaustive, so a new TransformRequest subtype fails to
 * compile until it is mapped here.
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
    // isFirstTransform takes precedence over regenerationCount.
    TransformEvent.Phase.INITIAL_TRANSFORM
  } else if (result.regenerationCount == 0) {
    // Later transforms with no regenerations are refinements; any other count means regeneration.
    TransformEvent.Phase.REFINE
  } else {
    TransformEvent.Phase.REGENERATE
  }
