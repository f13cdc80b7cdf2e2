package com.google.cloud.tools.intellij.hats

import com.intellij.ui.components.JBLabel
import java.awt.event.ActionListener
import javax.swing.JPanel

/**
 * One step (question) of an in-IDE satisfaction survey. [step] is its 1-based number, or null for a survey of one
 * step. The dialog that shows the steps sets [trackEventSender] to report UI events and calls [submit] on each step.
 */
abstract class BasePartialHatsStepPanel(private val step: Int? = null) : JPanel() {
  /** Receives the UI track events of [sendHatsTrackEvent]; none until the survey dialog sets it. */
  var trackEventSender: (String) -> Unit = {}

  /** Question numbers of the survey's rating and free-text answers. */
  protected val satisfactionQuestionNumber: Int = 1
  protected val successQuestionNumber: Int = 2

  /** Metadata sent with each answer of this step. */
  protected val extraHatsMetadata: Map<String, String>
    get() = buildMap {
      put("is_logged_in", isLoggedIn().toString())
      step?.let { put("step", it.toString()) }
    }

  open fun isLoggedIn(): Boolean = false

  /** Whether the user may go on without answering. */
  open fun isOptional(): Boolean = false

  /** Sends this step's answer. */
  abstract fun submit()

  /** Called when the user changes the answer. */
  open fun addActionListener(actionListener: ActionListener) {}

  protected fun addStepCountLabel() {
    step?.let { add(JBLabel("Question $it"), "wrap") }
  }

  protected fun addHatsDisclaimer() {
    add(JBLabel("<html>Your answers are sent with your usage data to improve the product.</html>"), "gaptop 20px, wrap")
  }

  protected fun sendHatsTrackEvent(event: String) = trackEventSender(event)
}
