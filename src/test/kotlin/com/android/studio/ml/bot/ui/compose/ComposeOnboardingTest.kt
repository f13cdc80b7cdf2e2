package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.bot.configuration.ResetOnboardingAction
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingController
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl.ComposeOnboardingState
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.service
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import launcher.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The Compose chat screen's onboarding, through the services plugin.xml registers. */
class ComposeOnboardingTest {
  private val project = Host.start(Path.of("sample"))

  private fun <T> await(what: String, value: () -> T?): T =
    runBlocking { withTimeoutOrNull(30_000) { var v = value(); while (v == null) { delay(50); v = value() }; v } } ?: error("No $what")

  @Test
  fun `after a reset the Compose screen shows the first page, Back stays there and moving past the last page opens the timeline`() {
    val screen = project.service<ComposeChatToolWindowController>()
    val onboarding = project.service<ComposeOnboardingController>()
    ResetOnboardingAction().actionPerformed(AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project)))
    await("onboarding screen") { screen.currentScreen.value.takeIf { it == NavDestination.Screen.Onboarding } }
    val first = await("first page") { onboarding.state.value as? ComposeOnboardingState.Available }
    assertEquals(0, first.currentPage)

    onboarding.goBack()
    assertEquals(0, (onboarding.state.value as ComposeOnboardingState.Available).currentPage)
    repeat(first.pageCount) { onboarding.goForward() }

    await("timeline screen") { screen.currentScreen.value.takeIf { it == NavDestination.Screen.Timeline } }
  }
}
