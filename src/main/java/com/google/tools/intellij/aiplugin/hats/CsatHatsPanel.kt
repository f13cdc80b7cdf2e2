/*
 * Shows a five-choice satisfaction question as radio buttons in one button group, from very
 * satisfied down to very dissatisfied. Selecting any button reports the satisfaction-filled
 * tracking event through the action listener wiring. On submit the selected button's position is
 * turned into a 1-to-5 rating and sent alone as a partial response tagged with the current survey
 * instance id.
 */
package com.google.tools.intellij.aiplugin.hats

import com.google.cloud.tools.intellij.analytics.firelog.HatsResponse
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.ui.components.JBLabel
import java.awt.event.ActionListener
import java.util.Collections
import javax.swing.ButtonGroup
import javax.swing.JRadioButton
import net.miginfocom.swing.MigLayout

/** HaTS CSAT selection, Very Satisfied to Very Dissatisfied. */
class CsatHatsPanel(step: Int? = null) : AiPluginBasePartialHatsStepPanel(step) {
  val satisfactionButtonGroup = ButtonGroup()
  val verySatisfiedRadioButton =
    JRadioButton(SmlIjBundle.message("hats.dialog.satisfaction.very.satisfied"))
  val veryDissatisfiedRadioButton =
    JRadioButton(SmlIjBundle.message("hats.dialog.satisfaction.very.dissatisfied"))

  private val somewhatDissatisfiedRadioButton =
    JRadioButton(SmlIjBundle.message("hats.dialog.satisfaction.somewhat.dissatisfied"))
  private val neitherSatisfiedNorDissatisfiedRadioButton =
    JRadioButton(SmlIjBundle.message("hats.dialog.satisfaction.neither"))
  private val somewhatSatisfiedRadioButton =
    JRadioButton(SmlIjBundle.message("hats.dialog.satisfaction.somewhat.satisfied"))

  init {
    layout = MigLayout("")
    addStepCountLabel()
    val csatTitleLabel = JBLabel(SmlIjBundle.message("hats.dialog.question.csat")).apply {
      font = PartialHatsDialog.SECTION_HEADER_FONT
    }
    add(csatTitleLabel, "gapbottom 30px, wrap")

    // The add order fixes both the on-screen order and the rating scale used by submit.
    satisfactionButtonGroup.add(verySatisfiedRadioButton)
    satisfactionButtonGroup.add(somewhatSatisfiedRadioButton)
    satisfactionButtonGroup.add(neitherSatisfiedNorDissatisfiedRadioButton)
    satisfactionButtonGroup.add(somewhatDissatisfiedRadioButton)
    satisfactionButtonGroup.add(veryDissatisfiedRadioButton)
    satisfactionButtonGroup.elements.asSequence().forEach {
      add(it, "wrap")
    }
    addHatsDisclaimer()

    addActionListener {
      sendHatsTrackEvent(AiPluginTracking.HATS_SURVEY_SAT_FILLED)
    }
  }

  /**
   * Attaches the listener to every button in the group, so choosing any option fires it.
   */
  override fun addActionListener(actionListener: ActionListener) {
    satisfactionButtonGroup.elements.asSequence().forEach {
      it.addActionListener(actionListener)
    }
  }

  override fun submit() {
    // Reversed, the list runs from very dissatisfied to very satisfied: very dissatisfied gives
    // index 0 and rating 1, very satisfied index 4 and rating 5. With nothing selected
    // indexOfFirst gives -1, so the rating sent is 0.
    val list = Collections.list(satisfactionButtonGroup.elements).asReversed()
    val index = list.indexOfFirst {
      it.isSelected
    }

    val satisfactionResponse = index + 1

    val csatOnlyHatsResponse = HatsResponse(
      listOf(HatsResponse.RatingResponse(satisfactionQuestionNumber, satisfactionResponse)), null,
      HatsResponse.HatsResponseType.PARTIAL_RESPONSE, "Gemini Code Assist",
      HatsActivationManager.getInstance().currentHatsSurveyInstanceId)

    UsageTrackerService.getInstance().sendHatsPing(csatOnlyHatsResponse, extraHatsMetadata)
  }

}
