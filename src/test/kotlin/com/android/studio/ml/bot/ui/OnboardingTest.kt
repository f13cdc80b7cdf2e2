/*
 * Checks that resetting onboarding sends a freshly built BotToolWindowController to its onboarding
 * screen, that clicking Finish on the Swing page moves it to the timeline, and that the completed
 * flag is still set when the settings are read again. Each test instance starts the sample project
 * and makes a disposable with a coroutine scope tied to it. tearDown disposes both after every
 * test. Two helpers carry the flow: destination polls the controller until it reaches a wanted
 * screen, and button searches a Swing tree for a visible button by its text.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.bot.configuration.ResetOnboardingAction
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.awt.Container
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The chat tool window's onboarding gate (BotToolWindowController as the StudioBot tool-window factory builds it). */
class OnboardingTest {
  private val project = Host.start(Path.of("sample"))
  private val disposable = Disposer.newDisposable()
  /**
   * The scope lives only as long as the disposable, so tearDown also ends any coroutines the
   * controller started in it.
   */
  private val scope = Host.scopeFor(disposable, "test")

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  /**
   * Polls every 50 ms for up to 30 s and returns the destination itself, so callers can cast it to
   * the screen's subtype. On timeout the error names the screen that is still current.
   */
  private fun destination(controller: BotToolWindowController, screen: NavDestination.Screen): NavDestination = runBlocking {
    withTimeoutOrNull(30_000) {
      while (controller.currentDestination.screen != screen) delay(50)
      controller.currentDestination
    } ?: error("Still on ${controller.currentDestination.screen}, not $screen")
  }

  /**
   * Depth-first: a child counts only if it is a visible JButton with exactly this text; any other
   * container is searched in turn. runCatching turns a subtree's "No visible button" error into
   * null so the search goes on with the next sibling, and only the outermost call's failure
   * reaches the caller.
   */
  private fun Container.button(text: String): JButton =
    components.firstNotNullOfOrNull { c -> (c as? JButton)?.takeIf { it.text == text && it.isVisible } ?: (c as? Container)?.let { runCatching { it.button(text) }.getOrNull() } }
      ?: error("No visible button $text")

  @Test
  fun `after a reset the tool window shows onboarding, and Finish opens the timeline and is kept`() {
    val controller = BotToolWindowController(project, scope, disposable, service<StudioBotAppSettings>(), project.service<ActiveOnboardingProvider>())
    // The reset action gets a data context that carries only the project.
    ResetOnboardingAction().actionPerformed(AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project)))

    val onboarding = destination(controller, NavDestination.Screen.Onboarding) as NavDestination.Onboarding
    // The cast reaches the Swing scaffold, whose component holds the page's buttons.
    val scaffold = onboarding.controller.scaffold as com.android.studio.ml.bot.ui.onboarding.SwingOnboardingPageScaffold
    // The page listens for clicks once its controller has started: click again until the timeline shows.
    runBlocking {
      withTimeoutOrNull(30_000) {
        while (controller.currentDestination.screen != NavDestination.Screen.Timeline) {
          // invokeAndWait runs the click on the EDT and blocks until it has been handled.
          SwingUtilities.invokeAndWait { (scaffold.component as Container).button("Finish").doClick() }
          // The 300 ms pause gives the controller time to react before the next click. If 30 s
          // pass without reaching the timeline, the loop ends quietly and the following
          // destination call raises the error.
          delay(300)
        }
      }
    }
    destination(controller, NavDestination.Screen.Timeline)
    // A new StudioBotAppSettings instance is made here instead of using the shared service.
    assertTrue(StudioBotAppSettings().isOnboardingCompleted, "read back from the settings file, as after a restart")
  }
}
