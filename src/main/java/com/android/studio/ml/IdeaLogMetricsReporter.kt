/*
 * Implements every MetricsReporter callback by writing one info line to the IDE log: the event
 * kind followed by the event's toString.
 */
package com.android.studio.ml

import com.intellij.openapi.diagnostic.Logger

/** The default [MetricsReporter]: writes every event to the IDE log at info level and sends none. */
object IdeaLogMetricsReporter : MetricsReporter {
  private val log = Logger.getInstance(IdeaLogMetricsReporter::class.java)

  /**
   * For example, a ConfigurationEvent with only completionEnabled set logs the data class's
   * generated text, showing completionEnabled=true and the other fields as null.
   */
  private fun log(kind: String, event: Any) = log.info("$kind: $event")

  override fun logChatBotEvent(event: ChatBotEvent) = log("Chat event", event)

  override fun logCompletionEvent(event: CompletionEvent) = log("Completion event", event)

  override fun logTransformEvent(event: TransformEvent) = log("Transform event", event)

  override fun logConfigurationEvent(event: ConfigurationEvent) = log("Configuration event", event)

  override fun logAiExcludeEvent(event: AiExcludeEvent) = log("AI exclude event", event)

  override fun logGeolocationEvent(event: GeolocationEvent) = log("Geolocation event", event)

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) =
    log("Test scenario event", event)

  /**
   * Nothing is sent anywhere; each event exists only in the log.
   */
  override fun logPromptLibraryEvent(event: PromptLibraryEvent) = log("Prompt library event", event)
}
