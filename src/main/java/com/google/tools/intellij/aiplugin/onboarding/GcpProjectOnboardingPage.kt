/*
 * Provides an onboarding step whose forward navigation is allowed only once a non-empty project ID
 * appears in the plugin settings. On construction it collects the settings flow in its own
 * coroutine scope and mirrors each value into the navigation flag. It cancels that scope when the
 * page is left. Its Swing view is a new selection page with API enablement turned on.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Onboarding page for selecting a GCP project. */
class GcpProjectOnboardingPage(
  val project: Project,
  defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : OnboardingProvider.OnboardingPage {
  /**
   * Starts false, so forward navigation stays blocked until the settings listener sees a project
   * ID.
   */
  internal val _canNavigateForward = MutableStateFlow(false)
  override val canNavigateForward: StateFlow<Boolean> = _canNavigateForward

  /**
   * SupervisorJob keeps one failed child from cancelling the others; the whole scope ends in
   * onNavigateAway and is never recreated for this instance.
   */
  private val scope =
    CoroutineScope(
      // Coroutine cancelled when the OnboardingPage is changed
      defaultDispatcher +
        SupervisorJob() +
        CoroutineName(this::class.java.simpleName)
    )

  /**
   * tryEmit on a MutableStateFlow always succeeds; null and empty IDs both map to false, any other
   * string to true.
   */
  init {
    /** Listen for project onboarding completion */
    AiPluginSettingsProvider.getInstance().caicProjectSettingState.onEach { projectId: String? ->
      _canNavigateForward.tryEmit(!projectId.isNullOrEmpty())
    }.launchIn(scope)
  }

  /** Create a Swing Page component */
  override fun createSwingPageComponent(): JComponent {
    return GcpProjectSelectionPage(project, shouldEnableApi = true)
  }

  /** Create a Compose Page */
  @Composable override fun ComposePageContent(modifier: Modifier) {
    error("Not yet implemented")
  }

  override fun onNavigateAway() {
    scope.cancel()
  }
}
