/*
 * Builds an onboarding page whose Swing panel switches among a progress spinner, a
 * project-selection panel and an error banner according to the states emitted by UserTierService.
 * Each panel made by createSwingPageComponent starts two collectors in the page's shared coroutine
 * scope. One maps each tier state to a display method; the other swaps in a welcome panel once
 * canNavigateForward emits true. Both run their UI work on the EDT and stop when onNavigateAway
 * cancels the scope. Each display method shows one of the three main panels, hides the other two
 * and sets the matching intro text.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.getMessage
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent
import javax.swing.JProgressBar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Provides a way to display GCA tier based onboarding experience.
 */
class TierBasedOnboardingPage(
    val project: Project,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : OnboardingProvider.OnboardingPage {
    /**
     * Shared by every panel this page creates. The SupervisorJob keeps a failure in one collector
     * from cancelling the other, and cancelling the scope in onNavigateAway stops them all.
     */
    private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

    /**
     * A new panel is built on each call, and each one launches its own collectors in the shared
     * scope.
     */
    override fun createSwingPageComponent(): JComponent {
        return TierBasedOnboardingPanel()
    }

    @Composable
    override fun ComposePageContent(modifier: Modifier) {
        error("Not yet implemented")
    }

    override fun onNavigateAway() {
        // After this, collectors launched by any panel created later start out cancelled, so such
        // a panel no longer follows tier state.
        scope.cancel()
    }

    override val canNavigateForward: StateFlow<Boolean> = MutableStateFlow(false)

    inner class TierBasedOnboardingPanel : BaseOnboardingPage() {
        @VisibleForTesting
        val progressLoaderPanel: BorderLayoutPanel
        @VisibleForTesting
        val gcpProjectSelectionPanel: BorderLayoutPanel
        @VisibleForTesting
        internal val errorMessagePanel: BannerPanel

        // The loader starts visible and the other two panels hidden, so the spinner shows until a
        // state that changes it arrives. The error banner joins the layout only on the first
        // error.
        init {
            progressLoaderPanel = createProgressLoaderPanel().also { it.isVisible = true }
            gcpProjectSelectionPanel = GcpProjectSelectionPage(project, false).projectSelectionPanel.also { it.isVisible = false }
            errorMessagePanel = createErrorMessageBoxPanel().also { it.isVisible = false }

            setIntroText(SmlIjBundle.message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.html"))
            addMainComponent(progressLoaderPanel)
            addMainComponent(gcpProjectSelectionPanel)

            // onEach sits upstream of flowOn, so onStateChange runs on the EDT.
            UserTierService.getInstance().currentState
                .onEach { onStateChange(it) }
                .flowOn(Dispatchers.EDT)
                .launchIn(scope)

            // A true value hides both main panels and appends a fresh welcome panel; a false value
            // changes nothing, and the error banner's visibility is left as it was.
            canNavigateForward
                .onEach { navigate ->
                    if (navigate) {
                        progressLoaderPanel.isVisible = false
                        gcpProjectSelectionPanel.isVisible = false
                        addMainComponent(showWelcomePanel())
                    }
                }
                .flowOn(Dispatchers.EDT)
                .launchIn(scope)
        }

        @VisibleForTesting
        fun onStateChange(tierState: UserTierService.State) {
            when (tierState) {
                // These states leave the panels as they are; for example, Ready arriving after
                // LoadCodeAssistCall keeps the spinner showing.
                UserTierService.State.Unknown,
                is UserTierService.State.Ready,
                -> Unit
                is UserTierService.State.Error -> displayError(tierState.error)
                UserTierService.State.LoadCodeAssistCall, is UserTierService.State.OnboardingCall -> displayProgressLoader()
                is UserTierService.State.UserInput -> {
                    // The selection panel is added again before being shown, on every UserInput
                    // state.
                    addMainComponent(gcpProjectSelectionPanel)
                    displayProjectSelection()
                }
            }
        }

        // setIntroText here is the enclosing panel's, so building a welcome panel also replaces
        // the page's intro text.
        private fun showWelcomePanel() = object : BorderLayoutPanel(12, 0) {
            init {
                isOpaque = false
                setIntroText(SmlIjBundle.message("aiplugin.onboarding.gcpProject.welcome.html"))
            }
        }

        private fun createProgressLoaderPanel() = object : BorderLayoutPanel(12, 0) {

            val progressBar = JProgressBar().apply {
                isIndeterminate = true
                isVisible = true
            }

            init {
                isOpaque = false
                setIntroText(SmlIjBundle.message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.html"))
                addToCenter(progressBar)
            }
        }

        private fun createErrorMessageBoxPanel(): BannerPanel {
            // The banner starts with empty text; displayError fills it in.
            return BannerPanel.createErrorVariant(
                this,
                "",
                actions = listOf(RefreshUserTierAction())
            )
        }

        private fun displayProgressLoader() {
            setIntroText(SmlIjBundle.message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.html"))
            gcpProjectSelectionPanel.isVisible = false
            errorMessagePanel.isVisible = false
            progressLoaderPanel.isVisible = true
        }

        private fun displayProjectSelection() {
            setIntroText(SmlIjBundle.message("aiplugin.onboarding.gcpProject.introBlurb.html"))
            progressLoaderPanel.isVisible = false
            errorMessagePanel.isVisible = false
            gcpProjectSelectionPanel.isVisible = true
        }

        private fun displayError(error: Exception) {
            setIntroText(SmlIjBundle.message("aiplugin.freetier.onboarding.gcpProject.loadCodeAssistSpinner.html"))
            // The banner is added on every error, since init never adds it.
            addMainComponent(errorMessagePanel)
            gcpProjectSelectionPanel.isVisible = false
            progressLoaderPanel.isVisible = false
            errorMessagePanel.isVisible = true

            // For a GoogleJsonResponseException, the result of getMessage is used unless it is
            // null. Any other exception, or a null message, falls back to the bundled load-failed
            // text.
            val errorText = if (error is GoogleJsonResponseException) {
                getMessage(error)
            } else {
                null
            } ?: SmlIjBundle.message("aiplugin.freetier.error.loadCodeAssist.failed.text")
            errorMessagePanel.text = errorText

            // Refreshes layout and painting after the banner was added and its text changed.
            invalidate()
            repaint()
        }
    }
}
