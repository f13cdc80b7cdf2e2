/*
 * A Swing panel that replaces its one centred child each time the destination flow emits. It
 * collects on the EDT inside the given scope, so every Swing change happens on the UI thread, and
 * collection ends when that scope is cancelled.
 */
package com.android.studio.ml.bot.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.ui.components.JBLabel
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The chat tool window's content: shows the component of the current [NavDestination]. */
class StudioBotToolWindowView(
  scope: CoroutineScope,
  disposable: Disposable,
  destination: MutableStateFlow<NavDestination>,
) : JPanel(BorderLayout()) {
  /**
   * One label is reused for every Initializing emission.
   */
  private val initializing = JBLabel("Initializing…", null, SwingConstants.CENTER)

  init {
    // A StateFlow gives its current value first, so the panel gets content as soon as this
    // coroutine runs.
    scope.launch(Dispatchers.EDT) { destination.collect { show(it) } }
  }

  private fun show(destination: NavDestination) {
    val content: JComponent =
      when (destination) {
        NavDestination.Initializing -> initializing
        is NavDestination.Onboarding -> destination.controller.scaffold as JComponent
        is NavDestination.BotTimeline -> destination.controller.view.component
      }
    removeAll()
    add(content, BorderLayout.CENTER)
    revalidate()
    // revalidate lays out the new child, and repaint clears what the removed child had drawn.
    repaint()
  }
}
