/*
 * Turns each displayed inline completion into usage-tracking calls on UsageTrackerService and, on
 * acceptance, passes the accepted suggestion to the project's RecitationTrackingService.
 * onCompletionDisplayed goes on only when the response metadata is the plugin's
 * CompleteCodeMetadata. It walks the shown details in order. The first entry reports one offer
 * plus one offered-response per suggestion. A later entry that shows the same suggestion shortened
 * by one leading character counts as a typeover. After that walk, an explicit accepted index adds
 * one more accepted report and a recitation record. The two private extensions split citation
 * counts into web citations and all others.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionEventListenerAdapter
import com.android.studio.ml.SmlCodeCompletionSample
import com.android.tools.idea.studiobot.Citation
import com.google.tools.intellij.aiplugin.AiPluginCompletionModel
import com.google.tools.intellij.aiplugin.recitation.RecitationTrackingService
import com.google.tools.intellij.aiplugin.util.getCurrentProject
import com.intellij.openapi.components.service
import java.time.Duration
import kotlin.time.toJavaDuration

/** Listener that tracks and forwards events to [UsageTrackerService]. */
class AiPluginCompletionEventListener : SmlCodeCompletionEventListenerAdapter {

  override fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {
    // Responses from other models carry other metadata and are ignored entirely, so nothing at all
    // is tracked for them.
    val metadata =
      event.completionResponse.metaData as? AiPluginCompletionModel.CompleteCodeMetadata ?: return

    // Destructuring is by position: the first component is the request, the sixth the full
    // suggestion list and the seventh the shared metrics metadata, so reordering the data class's
    // properties would silently change these.
    val (req, _, _, _, _, suggestions, commonMetricsMetadata) = metadata
    // resultCount is the size of the metadata's suggestion list, not of
    // event.completionResponse.suggestions, which is the list the loops below iterate.
    val resultCount = suggestions.size

    // Entries are consecutive displays in order; each entry after the first is compared only with
    // its immediate predecessor.
    event.suggestionsShownDetails.forEachIndexed { index, shownDetail ->
      if (index == 0) {
        // Always track offer for first suggestion
        UsageTrackerService.getInstance().trackInlineCompletionOffered(
          commonMetricsMetadata,
          AiPluginTracking.METADATA_AI_COMPANION_LANGUAGE_CLIENT,
          resultCount,
          event.latencyToDisplay.toJavaDuration(),
          shownDetail.shownDuration.toJavaDuration(),
        )
        // One offered-response is reported per suggestion, each with its own citation split and
        // score; a missing RESPONSE_RECEIVED_INDEX is reported as -1.
        for (suggestion in event.completionResponse.suggestions) {
          UsageTrackerService.getInstance().trackInlineCompletionOfferedResponse(
            commonMetricsMetadata.copy(
              citationMetadata =
                CompletionCitationMetricsMetadata(
                  suggestion.webCitationsCount(),
                  suggestion.promptCitationsCount(),
                )
            ),
            CompletionSuggestionMetricsMetadata(
              suggestion.score,
              suggestion.completion.length,
              AiPluginTracking.countLines(suggestion.completion),
              suggestion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX)
                ?: -1,
            ),
            AiPluginTracking.METADATA_AI_COMPANION_LANGUAGE_CLIENT,
          )
        }
      } else {
        // Track a typeover when the same suggestion is shown again, shortened by one typed character
        val lastCacheItem = event.suggestionsShownDetails.getOrNull(index - 1) ?: return@forEachIndexed
        // Only consecutive displays of the same suggestion index are typeover candidates; anything
        // else reports nothing for this entry.
        if (lastCacheItem.index == shownDetail.index) {
          // Drops the first character of the previous display, so previous "foo()" becomes "oo()",
          // which must equal the new display to count as a typeover; substring(1) needs the
          // previous display to have at least one character.
          val lastDisplayed = lastCacheItem.displayedSuggestion.substring(1)
          val newDisplayed =
            if (lastDisplayed == shownDetail.displayedSuggestion) {
              // Typeover offers use the TYPEOVER label and zero latency to display, but keep the
              // real shown duration.
              service<UsageTrackerService>().trackInlineCompletionOffered(
                commonMetricsMetadata,
                AiPluginTracking.METADATA_AI_COMPANION_TYPEOVER,
                resultCount,
                Duration.ZERO,
                shownDetail.shownDuration.toJavaDuration(),
              )
              for (suggestion in event.completionResponse.suggestions) {
                UsageTrackerService.getInstance().trackInlineCompletionOfferedResponse(
                  commonMetricsMetadata.copy(
                    citationMetadata =
                      CompletionCitationMetricsMetadata(
                        suggestion.webCitationsCount(),
                        suggestion.promptCitationsCount(),
                      )
                  ),
                  CompletionSuggestionMetricsMetadata(
                    suggestion.score,
                    suggestion.completion.length,
                    AiPluginTracking.countLines(suggestion.completion),
                    suggestion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX)
                      ?: -1,
                  ),
                  AiPluginTracking.METADATA_AI_COMPANION_TYPEOVER,
                )
              }

              // The value of this branch, the suggestion at the shown index, becomes newDisplayed;
              // if that index is out of range, the offers above are already tracked but no
              // acceptance is reported.
              event.completionResponse.suggestions.getOrNull(shownDetail.index) ?: return@forEachIndexed
            } else {
              // The display did not shrink by exactly one leading character, so this entry reports
              // no typeover and no acceptance.
              return@forEachIndexed
            }

          // Characters accepted by typing so far are the full completion length minus what is
          // still displayed; for example, completion "foo()" (5) with "o()" shown gives 2.
          val acceptedChars = newDisplayed.completion.length - shownDetail.displayedSuggestion.length
          UsageTrackerService.getInstance().trackInlineCompletionAccepted(
            commonMetricsMetadata.copy(
              citationMetadata =
                CompletionCitationMetricsMetadata(
                  newDisplayed.webCitationsCount(),
                  newDisplayed.promptCitationsCount(),
                )
            ),
            CompletionSuggestionMetricsMetadata(
              newDisplayed.score,
              newDisplayed.completion.length,
              AiPluginTracking.countLines(newDisplayed.completion),
              newDisplayed.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX)
                ?: -1,
            ),
            acceptedChars,
            AiPluginTracking.countLines(shownDetail.displayedSuggestion),
          )
        }
      }
    }

    // Explicit acceptance is optional: with no index, or an index out of range, the method ends
    // after the offer tracking and no recitation record is made.
    val acceptedIndex = event.acceptedSuggestionIndex ?: return
    val acceptedSuggestion = event.completionResponse.suggestions.getOrNull(acceptedIndex) ?: return

    // Passes null for accepted characters and lines, unlike the typeover path, which reports
    // partial counts.
    UsageTrackerService.getInstance().trackInlineCompletionAccepted(
      commonMetricsMetadata.copy(
        citationMetadata =
          CompletionCitationMetricsMetadata(
            acceptedSuggestion.webCitationsCount(),
            acceptedSuggestion.promptCitationsCount(),
          )
      ),
      CompletionSuggestionMetricsMetadata(
        acceptedSuggestion.score,
        acceptedSuggestion.completion.length,
        AiPluginTracking.countLines(acceptedSuggestion.completion),
        acceptedSuggestion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX)
          ?: -1,
      ),
      null,
      null,
    )

    // With no current project, the acceptance is still tracked but not recorded for recitation.
    getCurrentProject()?.let {
      val recitationTrackingService = RecitationTrackingService.getInstance(it)
      val filePath = req.req.filePath
      // The recitation entry is looked up in the metadata's suggestion list by
      // RESPONSE_RECEIVED_INDEX, not taken from the response suggestion itself; a missing index
      // passes null.
      recitationTrackingService.addAcceptedSuggestion(
        filePath,
        acceptedSuggestion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX)
          ?.let { index -> suggestions[index] },
      )
    }
  }

  /**
   * Counts only Citation.Web entries.
   */
  private fun SmlCodeCompletionSample.webCitationsCount(): Int {
    return citations.filterIsInstance<Citation.Web>().size
  }

  /**
   * Counts every citation that is not web, so the two counts always sum to citations.size.
   */
  private fun SmlCodeCompletionSample.promptCitationsCount(): Int {
    return citations.filter { it !is Citation.Web }.size
  }
}
