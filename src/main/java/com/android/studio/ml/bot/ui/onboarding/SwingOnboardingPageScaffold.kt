/*
 * Builds the Swing onboarding frame: the page in the center and, along the bottom, a step label on
 * the left with Back and Next on the right. Button clicks become emissions on two shared flows for
 * a controller to collect. displayPage swaps in a page component and resets the label, Back
 * visibility, Next text and enabled state in one step, while setNextEnabled changes only the Next
 * button.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.SmlBundle
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The Swing frame of the onboarding: the page on top, then "Step i of n" with Back and Next (Finish on the last page). */
class SwingOnboardingPageScaffold : JPanel(BorderLayout()), OnboardingPageScaffold {
  /**
   * tryEmit in the click listeners never suspends: with one buffer slot and DROP_OLDEST, a
   * collector that falls behind loses older clicks, and clicks made while nothing collects are not
   * kept.
   */
  private val backClicks = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  private val nextClicks = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  override val onBackClicked: Flow<Unit> = backClicks.asSharedFlow()
  override val onNextClicked: Flow<Unit> = nextClicks.asSharedFlow()

  private val pageHolder = JPanel(BorderLayout()).apply { isOpaque = false }
  private val stepLabel = JBLabel()
  private val backButton = JButton(SmlBundle.message("sml.studiobot.onboarding.back")).apply {
    addActionListener { backClicks.tryEmit(Unit) }
  }
  private val nextButton = JButton(SmlBundle.message("sml.studiobot.onboarding.next")).apply {
    addActionListener { nextClicks.tryEmit(Unit) }
  }

  /** The component to show in the tool window. */
  val component: JComponent
    get() = this

  init {
    border = JBUI.Borders.empty(12)
    add(pageHolder, BorderLayout.CENTER)
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(8), 0)).apply {
      isOpaque = false
      add(backButton)
      add(nextButton)
    }
    add(JPanel(BorderLayout()).apply {
      isOpaque = false
      border = JBUI.Borders.empty(8, 0, 0, 0)
      add(stepLabel, BorderLayout.WEST)
      add(buttons, BorderLayout.EAST)
    }, BorderLayout.SOUTH)
  }

  override fun setNextEnabled(enabled: Boolean) {
    nextButton.isEnabled = enabled
  }

  override fun displayPage(
    index: Int,
    pageCount: Int,
    component: JComponent,
    nextEnabled: Boolean,
    nextLabelOverride: String?,
  ) {
    pageHolder.removeAll()
    pageHolder.add(component, BorderLayout.CENTER)
    // index is zero-based, so page 0 of 3 reads as step 1 of 3; the label is hidden when there is
    // only one page.
    stepLabel.text = SmlBundle.message("sml.studiobot.onboarding.step", index + 1, pageCount)
    stepLabel.isVisible = pageCount > 1
    backButton.isVisible = index > 0
    // The page's override wins; otherwise only the last page (index 2 when pageCount is 3) gets
    // Finish and the others get Next.
    nextButton.text = nextLabelOverride
      ?: SmlBundle.message(if (index == pageCount - 1) "sml.studiobot.onboarding.finish" else "sml.studiobot.onboarding.next")
    nextButton.isEnabled = nextEnabled
    // Children were replaced, so layout must be recomputed and the area redrawn before the new
    // page appears.
    revalidate()
    repaint()
  }

  override fun dispose() {
    // Detaches the current page component from the frame.
    pageHolder.removeAll()
  }
}
