/*
 * Builds a modal, ownerless survey dialog that stacks its step panels in a CardLayout keyed by
 * their position, so that one button walks through them. The last press submits and closes the
 * dialog. Opening the dialog marks the survey as running in the shared HatsActivationManager and
 * sends the start event. Closing it clears that mark, which lets the manager open another survey
 * later.
 */
package com.google.tools.intellij.aiplugin.hats

import com.google.cloud.tools.intellij.hats.BasePartialHatsStepPanel
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Font
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.UUID
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.UIManager

/**
 * The survey dialog: shows [steps] one at a time and submits each when the user moves on from it. While it is open,
 * [HatsActivationManager.currentHatsSurveyInstanceId] names this survey.
 */
class PartialHatsDialog(private val steps: List<BasePartialHatsStepPanel>) : JDialog(null as Frame?, true) {
  companion object {
    @JvmField val SECTION_HEADER_FONT: Font =
      UIManager.getFont("Label.font")?.deriveFont(Font.BOLD, 14f) ?: Font(Font.DIALOG, Font.BOLD, 14)
  }

  private val cards = CardLayout()
  private val body = JPanel(cards)
  private val nextButton = JButton()
  /**
   * Position of the step on show; it always matches a card name, because each card is added under
   * its index as a string.
   */
  private var index = 0

  init {
    val sender = { action: String -> TrackingEvent(UsageTrackerService.getInstance(), action).ping() }
    steps.forEachIndexed { i, step ->
      step.trackEventSender = sender
      body.add(step, i.toString())
    }
    // Submits the shown step before moving on, then disposes the dialog once index reaches
    // steps.size, which fires windowClosed. With two steps, the first press submits step 0 and
    // shows step 1, and the second press submits step 1 and closes.
    nextButton.addActionListener { steps[index].submit(); if (++index < steps.size) showStep() else dispose() }
    contentPane.add(body, BorderLayout.CENTER)
    contentPane.add(JPanel().apply { add(nextButton) }, BorderLayout.SOUTH)
    addWindowListener(object : WindowAdapter() {
      override fun windowOpened(e: WindowEvent) {
        // A fresh id for each opening; HatsActivationManager opens no new survey while this is
        // non-null.
        HatsActivationManager.getInstance().currentHatsSurveyInstanceId = UUID.randomUUID().toString()
        sender(AiPluginTracking.HATS_SURVEY_START)
      }
      override fun windowClosed(e: WindowEvent) {
        HatsActivationManager.getInstance().currentHatsSurveyInstanceId = null
      }
    })
    // Shows the first card and labels the button before pack() sizes the dialog around them.
    showStep()
    pack()
  }

  private fun showStep() {
    cards.show(body, index.toString())
    nextButton.text = if (index == steps.lastIndex) "Submit" else "Next"
  }
}
