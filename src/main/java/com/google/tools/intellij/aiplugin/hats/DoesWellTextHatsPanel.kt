package com.google.tools.intellij.aiplugin.hats

import com.google.tools.intellij.aiplugin.SmlIjBundle

/**
 * Free-form answer to the does-well question, reported under successQuestionNumber.
 */
class DoesWellTextHatsPanel(step: Int? = null) : AbstractFreeformTextHatsPanel(
  SmlIjBundle.message("hats.dialog.question.does.well"), "cloudcode.survey.hatsSurvey.ui.successTextFilled", step) {
  override val hatsQuestionNumber: Int = successQuestionNumber
}
