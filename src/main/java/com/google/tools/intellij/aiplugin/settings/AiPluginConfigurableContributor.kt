/*
 * Gives the settings page one fixed, non-collapsible section: a label with the stored cloud
 * project and a button that starts project selection. update() reads the project from
 * AiPluginSettingsProvider each time it runs, once after the row is built and again after each
 * button press, so the label follows the latest stored choice. When the id is null or blank, the
 * label shows the "none" message instead.
 */
package com.google.tools.intellij.aiplugin.settings

import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.Panel
import javax.swing.JButton

/** The cloudcode_pa back end's section of the settings page: the cloud project, with a button to choose another. */
class AiPluginConfigurableContributor : ConfigurableContributor {
  override fun getContributionComponents(project: Project): List<ConfigurableContributorComponent> =
    listOf(CloudProjectComponent(project))

  private class CloudProjectComponent(private val project: Project) : SectionConfigurableContributorComponent {
    override val title = SmlIjBundle.message("aiplugin.settings.title")
    override val isCollapsible = false
    override val isVisible = true

    private val projectLabel = JBLabel()

    override fun setupUi(builder: Panel) {
      builder.row(SmlIjBundle.message("aiplugin.settings.project.label")) {
        cell(projectLabel)
        cell(JButton(SmlIjBundle.message("aiplugin.onboarding.gcpProject.select")).apply {
          addActionListener {
            // update() follows this call, so the label shows whatever the settings hold once
            // selectGcpProject returns.
            SelectGcpProjectAction.selectGcpProject(project)
            update()
          }
        })
      }
      update()
    }

    override fun update() {
      projectLabel.text = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()
        ?.takeIf { it.isNotBlank() } ?: SmlIjBundle.message("aiplugin.settings.project.none")
    }
  }
}
