/*
 * Builds an optional survey step with a title, a wrapping text area, a character counter and a
 * disclaimer, laid out with MigLayout. Two document listeners watch the text area: one keeps the
 * counter's text and colour in step with the length, the other reports the subclass's tracking
 * event on the first change. On submit the text is cut to the input limit and, unless blank, sent
 * as a partial open-text response under the subclass's question number.
 */
package com.google.tools.intellij.aiplugin.hats

import com.google.cloud.tools.intellij.analytics.firelog.HatsResponse
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import java.awt.Color
import javax.swing.event.DocumentEvent
import net.miginfocom.swing.MigLayout

/** A HaTS question with free-form text input. */
abstract class AbstractFreeformTextHatsPanel(
  private val title: String,
  private val textChangedTrackEvent: String,
  step: Int? = null) : AiPluginBasePartialHatsStepPanel(step) {

  companion object {
    /**
     * Only the first 500 characters are submitted; the counter turns orange above 450 and red
     * above 500.
     */
    private const val MAX_INPUT_LENGTH = 500
    private const val WARNING_INPUT_LENGTH = 450
    private val WARNING_TEXT_ORANGE = Color(232, 113, 10)
  }

  val textArea = JBTextArea(8, 50)
  val charCountLabel = JBLabel()
  private var textFilled = false

  init {
    createComponents()
  }

  abstract val hatsQuestionNumber: Int

  private fun createComponents() {
    layout = MigLayout("fillx")
    addStepCountLabel()
    val titleLabel = JBLabel(title).apply {
      font = PartialHatsDialog.SECTION_HEADER_FONT
    }
    add(titleLabel, "gapbottom 30px, wrap")

    textArea.apply {
      emptyText.text = SmlIjBundle.message("hats.dialog.text.add.comments")
      lineWrap = true
    }
    add(JBScrollPane(textArea), "growx, wrap")
    add(charCountLabel, "gapbefore push, wrap")
    addHatsDisclaimer()

    with(textArea) {
      document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) {
          // For 480 characters the label shows 20 remaining in orange; for 520 it shows 20 over in
          // red; at exactly 450 the colour stays default, as the warning check is strict.
          val docLength = e.document.length
          if (docLength > MAX_INPUT_LENGTH) {
            charCountLabel.text = SmlIjBundle.message("hats.dialog.response.character.count.message.over", docLength - MAX_INPUT_LENGTH)
            charCountLabel.foreground = JBColor.RED
          } else {
            charCountLabel.text = SmlIjBundle.message("hats.dialog.response.character.count.message.remaining", MAX_INPUT_LENGTH - docLength)
            if (docLength > WARNING_INPUT_LENGTH) {
              charCountLabel.foreground = WARNING_TEXT_ORANGE
            } else {
              charCountLabel.foreground = JBColor.foreground()
            }
          }
        }
      })
      document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) {
          // The flag is never reset, so the tracking event goes out at most once per panel.
          if (!textFilled) {
            sendHatsTrackEvent(textChangedTrackEvent)
            textFilled = true
          }
        }
      })
    }
  }
  override fun isOptional(): Boolean {
    return true
  }

  override fun submit() {
    val text = textArea.text
    // A 620-character answer is cut to its first 500; shorter text is kept whole.
    val freeFormResponseText = text.substring(0, text.length.coerceAtMost(MAX_INPUT_LENGTH))

    // Blank answers send nothing, which fits the step being optional.
    if (freeFormResponseText.isBlank()) {
      return
    }

    val freeFormResponse = HatsResponse(
      null, listOf(HatsResponse.OpenTextResponse(hatsQuestionNumber, freeFormResponseText)),
      HatsResponse.HatsResponseType.PARTIAL_RESPONSE, "Gemini Code Assist",
      HatsActivationManager.getInstance().currentHatsSurveyInstanceId)

    UsageTrackerService.getInstance().sendHatsPing(freeFormResponse, extraHatsMetadata)
  }

}
