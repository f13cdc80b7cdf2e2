package com.google.tools.intellij.aiplugin.hats

import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the tracked uses of the assistant (chat answers, accepted completions): every [SURVEY_AFTER_USES]th use opens
 * the satisfaction survey unless one is open, which [currentHatsSurveyInstanceId] then names.
 */
@Service
class HatsActivationManager {
  companion object {
    @JvmStatic fun getInstance(): HatsActivationManager = service()

    private const val SURVEY_AFTER_USES = 5
    private val USES = setOf(AiPluginTracking.AI_COMPANION_CONVERSATION_OFFERED, AiPluginTracking.AI_COMPANION_INLINECOMPLETION_ACCEPTED)
  }

  private val uses = AtomicInteger()

  @Volatile var currentHatsSurveyInstanceId: String? = null

  fun recordActionInBackground(action: String) {
    if (action !in USES || uses.incrementAndGet() % SURVEY_AFTER_USES != 0 || currentHatsSurveyInstanceId != null) return
    ApplicationManager.getApplication().invokeLater { PartialHatsDialog(listOf(CsatHatsPanel(1), DoesWellTextHatsPanel(2))).isVisible = true }
  }
}
