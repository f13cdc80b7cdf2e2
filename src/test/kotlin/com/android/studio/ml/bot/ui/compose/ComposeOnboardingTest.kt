/*
 * Drives the Compose onboarding through the project services. After a reset, the chat screen
 * controller switches to onboarding and the onboarding controller starts on page 0. The test then
 * checks that the Compose tab actually renders that page's button, that Back on page 0 stays
 * there, and that going forward pageCount times reaches the timeline. await polls a nullable
 * producer until it gives a value. The tab's ComposePanel is shown in a JFrame only for the
 * rendering check, and the frame is disposed before the controller is driven directly.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.tooling.ComposeToolingApi
import androidx.compose.ui.awt.ComposePanel
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ResetOnboardingAction
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingController
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl.ComposeOnboardingState
import com.android.studio.ml.bot.ui.compose.timeline.texts
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import launcher.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The Compose chat screen's onboarding, through the services plugin.xml registers. */
class ComposeOnboardingTest {
  private val project = Host.start(Path.of("sample"))

  /**
   * Polls every 50 ms for up to 30 s and returns the first non-null value. Null means "not yet",
   * so producers use takeIf or a safe cast to give null until their condition holds. On timeout
   * the error names what.
   */
  private fun <T> await(what: String, value: () -> T?): T =
    runBlocking { withTimeoutOrNull(30_000) { var v = value(); while (v == null) { delay(50); v = value() }; v } } ?: error("No $what")

  @OptIn(ComposeToolingApi::class)
  @Test
  fun `after a reset the Compose tab shows the first page, Back stays there and moving past the last page opens the timeline`() {
    val screen = project.service<ComposeChatToolWindowController>()
    val onboarding = project.service<ComposeOnboardingController>()
    ResetOnboardingAction().actionPerformed(AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project)))
    await("onboarding screen") { screen.currentScreen.value.takeIf { it == NavDestination.Screen.Onboarding } }
    // The state may still be something other than Available, so the poll waits for an Available
    // state.
    val first = await("first page") { onboarding.state.value as? ComposeOnboardingState.Available }
    assertEquals(0, first.currentPage)
    // Takes the StudioBot tool window's last content. The cast throws if that content is not a
    // ComposePanel.
    val tab = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.contentManager.contents.last().component as ComposePanel
    val frame = JFrame()
    SwingUtilities.invokeAndWait { frame.contentPane.add(tab); frame.setSize(500, 700); frame.isVisible = true }
    // The first page's forward button reads Finish when there is only one page and Next otherwise.
    val next = SmlBundle.message(if (first.pageCount == 1) "sml.studiobot.onboarding.finish" else "sml.studiobot.onboarding.next")
    await("the page in the Compose tab") {
      var texts = emptyList<String>()
      // Semantics are read on the EDT. invokeAndWait ensures texts is assigned before takeIf
      // checks it.
      SwingUtilities.invokeAndWait { texts = tab.semanticsOwners.flatMap { it.unmergedRootSemanticsNode.texts() } }
      texts.takeIf { next in it }
    }
    SwingUtilities.invokeAndWait { frame.dispose() }

    // Going back from page 0 must leave the page unchanged, as the following check shows.
    onboarding.goBack()
    assertEquals(0, (onboarding.state.value as ComposeOnboardingState.Available).currentPage)
    // pageCount steps move past the last page. For example, with 3 pages the steps go 0 to 1, 1 to
    // 2, and the third step leaves page 2 for the timeline.
    repeat(first.pageCount) { onboarding.goForward() }

    await("timeline screen") { screen.currentScreen.value.takeIf { it == NavDestination.Screen.Timeline } }
  }
}
