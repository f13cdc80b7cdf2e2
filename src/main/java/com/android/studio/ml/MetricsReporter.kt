package com.android.studio.ml

/** Receives the usage events of the assistant and reports them wherever its provider wants. */
interface MetricsReporter {
  companion object {
    /** The active model provider's reporter, asked again on every call. */
    @JvmStatic fun getInstance(): MetricsReporter = ModelProvider.activeModelProvider().metricsReporter()
  }

  fun logChatBotEvent(event: ChatBotEvent)

  fun logCompletionEvent(event: CompletionEvent)

  fun logTransformEvent(event: TransformEvent)

  fun logConfigurationEvent(event: ConfigurationEvent)

  fun logAiExcludeEvent(event: AiExcludeEvent)

  fun logGeolocationEvent(event: GeolocationEvent)

  fun logTestScenarioEvent(event: StudioTestScenarioEvent)

  fun logPromptLibraryEvent(event: PromptLibraryEvent)
}
