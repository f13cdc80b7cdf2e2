/*
 * Implements every MetricsReporter callback in one singleton. Completion, transform,
 * configuration, aiexclude, geolocation, test scenario and prompt library events are written to
 * the IDE log at info level and nothing more. Chat bot events go to three tracker calls: bot
 * responses with their latency, response errors with their throwable, and user feedback mapped to
 * a thumb value. They are forwarded only when their backend-specific metadata is ChatMetadata.
 * Events carrying any other metadata type, and chat event kinds without a branch, are dropped
 * without logging.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.AiExcludeEvent
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeolocationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.PromptLibraryEvent
import com.android.studio.ml.StudioTestScenarioEvent
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.bot.MessageFeedbackModel
import com.intellij.openapi.diagnostic.Logger

/**
 * Proxy for handling Analytics events.
 *
 * Chat bot events are forwarded to [UsageTrackerService]; all other events are only logged.
 */
object AiPluginMetricsReporter : MetricsReporter {
  private val logger = Logger.getInstance(AiPluginMetricsReporter::class.java)

  override fun logCompletionEvent(event: CompletionEvent) {
    logger.info("completion event: $event")
  }

  override fun logTransformEvent(event: TransformEvent) {
    logger.info("transform event: $event")
  }

  @Suppress("DEPRECATION")
  override fun logChatBotEvent(event: ChatBotEvent) {
    // Each branch acts only when backendSpecificData is ChatMetadata; the else branch silently
    // drops any other chat event type.
    when (event) {
      is ChatBotEvent.BotResponse -> {
        (event.metadata.backendSpecificData as? ChatMetadata)?.let { metadata ->
          UsageTrackerService.getInstance().trackConversationOffered(metadata, event.latency)
        }
      }
      is ChatBotEvent.BotResponseError -> {
        (event.metadata.backendSpecificData as? ChatMetadata)?.let { metadata ->
          UsageTrackerService.getInstance().trackConversationOfferedFailure(metadata, event.throwable)
        }
      }
      is ChatBotEvent.UserFeedback -> {
        (event.metadata.backendSpecificData as? ChatMetadata)?.let { metadata ->
          asTrackingValueOrNull(event.feedbackState)?.let {
            // Feedback is tracked only when the rating maps to a value, so clearing a rating back
            // to NotSet reports nothing.
            UsageTrackerService.getInstance().trackFeedbackValue(it, metadata)
          }
        }
      }
      else -> {}
    }
  }

  /**
   * The when is an exhaustive expression with no else, so adding a new rating will fail to compile
   * until it is mapped here.
   */
  private fun asTrackingValueOrNull(rating: MessageFeedbackModel.Rating): String? {
    return when (rating) {
      MessageFeedbackModel.Rating.Upvoted -> AiPluginTracking.AI_COMPANION_CHAT_THUMB_UP
      MessageFeedbackModel.Rating.Downvoted -> AiPluginTracking.AI_COMPANION_CHAT_THUMB_DOWN
      MessageFeedbackModel.Rating.NotSet -> null
    }
  }

  override fun logConfigurationEvent(event: ConfigurationEvent) {
    logger.info("configuration event: $event")
  }

  override fun logAiExcludeEvent(event: AiExcludeEvent) {
    logger.info("aiexclude event: $event")
  }

  override fun logGeolocationEvent(event: GeolocationEvent) {
    logger.info("geolocation event: $event")
  }

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {
    logger.info("test scenario event: $event")
  }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {
    logger.info("prompt library event: $event")
  }
}
