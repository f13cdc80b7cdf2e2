/*
 * Free-form text question whose answer is sent under successQuestionNumber and whose first edit
 * reports the success-text-filled tracking event.
 */
package com.google.tools.intellij.aiplugin.hats

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking

class DoesWellTextHatsPanel(step: Int? = null) : AbstractFreeformTextHatsPanel(
  SmlIjBundle.message("hats.dialog.question.does.well"), AiPluginTracking.HATS_SURVEY_SUCCESS_TEXT_FILLED, step) {
  override val hatsQuestionNumber: Int = successQuestionNumber
}
