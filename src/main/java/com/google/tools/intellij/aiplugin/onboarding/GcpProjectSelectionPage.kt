/*
 * Builds a Swing onboarding panel where the user picks a cloud project with a button and then sees
 * a confirmation label in its place. The button listener runs the selection action and reads the
 * stored project ID back from settings to update the UI. When shouldEnableApi is set and that ID
 * is non-empty, the listener also starts a background task that enables the service if it reports
 * DISABLED. Failures in that task become an error notification posted on the Swing event thread.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.ModelError
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.enablement.AiPluginApiEnablementService
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import javax.swing.JButton
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Onboarding page for selecting a GCP project.
 *
 * Shows the selected GCP project once one has been chosen.
 *
 * @param shouldEnableApi A flag to enable the API after the project is selected.
 */
class GcpProjectSelectionPage(
  val project: Project,
  val shouldEnableApi: Boolean
) : BaseOnboardingPage(), CoroutineScope by MainScope() {
  private val logger = Logger.getInstance(GcpProjectSelectionPage::class.java)

  @VisibleForTesting
  val selectedProjectLabel = JBLabel("", SmlIcons.Success, SwingConstants.LEFT).apply {
    iconTextGap = JBUIScale.scale(6)
    isVisible = false
  }

  @VisibleForTesting
  val selectProjectButton = JButton(SmlIjBundle.message("aiplugin.onboarding.gcpProject.select")).apply {
    isOpaque = false
  }

  /**
   * Must stay below selectProjectButton: the panel's init block reads that field, which would
   * still be null if this ran first.
   */
  val projectSelectionPanel = createProjectSelectionPanel()

  /**
   * Both components are added up front, but the label is invisible, so at first only the button
   * row shows.
   */
  init {
    setIntroText(SmlIjBundle.message("aiplugin.onboarding.gcpProject.introBlurb.html"))
    // Add GCP Project drop-down
    addMainComponent(projectSelectionPanel)
    addMainComponent(selectedProjectLabel)
  }

  private fun createProjectSelectionPanel(): BorderLayoutPanel {
    return object: BorderLayoutPanel(12, 0) {
      init {
        isOpaque = false
        addToLeft(selectProjectButton)

        selectProjectButton.addActionListener {
          SelectGcpProjectAction.selectGcpProject(project)
          // The ID is read back from settings after the action returns; if nothing is stored, the
          // UI is left unchanged.
          updateProjectSelectionUi(AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings())
          if (shouldEnableApi) {
              // Enablement starts only for a non-empty stored ID; null or an empty string skips
              // it.
              AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()?.takeIf { it.isNotEmpty() }?.let {
                  enableAPI()
              }
          }
        }
      }
    }
  }

  @VisibleForTesting
  fun updateProjectSelectionUi(gcpProjectName: String?) {
    // Null or blank names leave the UI as it is; this method never hides the label or shows the
    // button again.
    if(!gcpProjectName.isNullOrBlank()) {
      selectedProjectLabel.isVisible = true
      selectedProjectLabel.text =
        SmlIjBundle.message("aiplugin.onboarding.gcpProject.selected.label", gcpProjectName)
      selectProjectButton.isVisible = false
    }
  }

  @VisibleForTesting
  fun enableAPI() {
    // Runs off the event thread as a non-cancellable background task (third argument false), so
    // the service calls don't block the UI.
    ProgressManager.getInstance().run(
      object : Task.Backgroundable(
        project,
        SmlIjBundle.message("aiplugin.enablement.enable.gemini.api"),
        false
      ) {
        override fun run(indicator: ProgressIndicator) {
          try {
            val currentState: AiPluginApiEnablementService.ServiceState =
              AiPluginApiEnablementService.getInstance().serviceState()
            // Only DISABLED triggers enableService; any other state is left alone and nothing is
            // logged.
            if (currentState == AiPluginApiEnablementService.ServiceState.DISABLED) {
              AiPluginApiEnablementService.getInstance()
                .enableService()
              logger.info("API enabled successfully.")
            }
          } catch (e: Exception) {
            // The notification goes back to the event thread. Its message uses the JSON error
            // details of a GoogleJsonResponseException, then the exception message, and otherwise
            // an empty string.
            SwingUtilities.invokeLater {
              AiPluginNotificationService.getInstance()
                .notifyError(
                  ModelError.Error(
                    SmlIjBundle.message("aiplugin.error.fail.enable.api.title.text"),
                    (e as? GoogleJsonResponseException)?.details?.message ?: e.message ?: "",
                    listOf("SubmitFeedback")
                  )
                )
            }
          }
        }
      })
  }
}
