/*
 * Fills the chat tool window with two tabs that share one disposable, which lives as long as the
 * tool window. The first tab is the Swing view of BotToolWindowController, driven by a coroutine
 * scope that is cancelled with that disposable. The second tab is a Compose panel. It switches
 * between onboarding, timeline and a loading indicator according to the screen state of the
 * project-level ComposeChatToolWindowController. DumbAware lets the window open while indexing
 * runs.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingController
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingScreen
import com.android.studio.ml.bot.ui.compose.timeline.ChatTimeline
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Fills the `StudioBot` tool window with the chat: the Swing timeline with its navigation, and the Compose timeline. */
class BotToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // A child of the tool window's disposable, so it is disposed when the tool window is.
    val disposable = Disposer.newDisposable().also { Disposer.register(toolWindow.disposable, it) }
    // SupervisorJob keeps one failing child coroutine from cancelling the rest. Work runs off the
    // EDT by default, so UI code must switch threads itself.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("StudioBot.ToolWindow"))
    // Cancelling the scope on disposal stops every coroutine the controller launched in it.
    Disposer.register(disposable) { scope.cancel() }
    val controller =
      BotToolWindowController(project, scope, disposable, service<StudioBotAppSettings>(), project.service<ActiveOnboardingProvider>())
    // An untitled tab whose last argument makes it not lockable.
    val content = ContentFactory.getInstance().createContent(controller.view, null, false)
    // The same disposable is also disposed when this tab is removed from the content manager.
    content.setDisposer(disposable)
    toolWindow.contentManager.addContent(content)
    // The Compose tab is added second and is bound to the same disposable.
    toolWindow.contentManager.addContent(createComposeContent(project, disposable))
  }

  /** The Compose chat: its onboarding pages while onboarding is needed, else its timeline, following the same onboarding state. */
  private fun createComposeContent(project: Project, disposable: Disposable): Content {
    val screenController = project.service<ComposeChatToolWindowController>()
    // Unlike the screen controller, which is a shared project service, the timeline controller is
    // created for each window and bound to its disposable.
    val timelineController = ComposeTimelineControllerImpl(project, disposable)
    val panel = ComposePanel().apply {
      setContent {
        // collectAsState recomposes the panel whenever currentScreen emits a new value.
        val screen by screenController.currentScreen.collectAsState()
        when (screen) {
          NavDestination.Screen.Timeline -> ChatTimeline(timelineController)
          // Any other screen, that is Initializing or Ignore, shows the loading indicator.
          NavDestination.Screen.Onboarding -> ComposeOnboardingScreen(project.service<ComposeOnboardingController>())
          else -> LoadingIndicator(Modifier)
        }
      }
    }
    return ContentFactory.getInstance().createContent(panel, "Compose", false)
  }

  companion object {
    const val ID = "StudioBot"
  }
}
