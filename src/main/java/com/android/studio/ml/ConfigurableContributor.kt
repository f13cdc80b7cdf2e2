package com.android.studio.ml

import com.android.studio.ml.settings.EditorComponent
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

/** Adds settings to the assistant's settings page. */
interface ConfigurableContributor {
  companion object {
    /** The settings of the plug-in itself, then those of the active model provider. */
    fun getContributors(): List<ConfigurableContributor> =
      listOf(EditorSettingsContributor) + ModelProvider.activeModelProvider().configurableContributors()
  }

  /** The settings components for [project]. */
  fun getContributionComponents(project: Project): List<ConfigurableContributorComponent>

  interface ConfigurableContributorComponent {
    /** Refreshes the component, e.g. after the sign-in changed. */
    fun update()
  }

  /** Settings shown in the fixed top part of the page. */
  interface MainConfigurableContributorComponent : ConfigurableContributorComponent {
    fun setupUi(builder: Panel)
  }

  /** A section of its own, with a [title], shown when [isVisible]. */
  interface SectionConfigurableContributorComponent : ConfigurableContributorComponent {
    val title: String
    val isCollapsible: Boolean
    val isVisible: Boolean

    fun setupUi(builder: Panel)
  }
}

/** The editor settings of the plug-in. */
private object EditorSettingsContributor : ConfigurableContributor {
  override fun getContributionComponents(project: Project) = listOf(EditorComponent(project))
}
