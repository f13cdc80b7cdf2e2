/*
 * Adds one settings row with a checkbox that reads and writes the editor smart-suggestion setting,
 * and shows it only while the rename action flag is on. setupUi builds the row once and keeps it,
 * then update applies the enabled state again from shouldEnable. shouldEnable requires context
 * sharing to be enabled for the project, an authorized user and onboarding that is no longer
 * pending.
 */
package com.android.studio.ml.settings

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.comment

class EditorComponent(val project: Project) : ConfigurableContributor.SectionConfigurableContributorComponent {
  override val title = StudioGeminiBundle.message("studio.gemini.settings.title")
  override val isCollapsible = false

  override val isVisible
    get() = StudioBotFlags.isRenameActionEnabled()

  private val editorSettings = service<EditorAiAppSettings>()
  private val botSettings = service<StudioBotAppSettings>()
  private val authenticator = Authenticator.current()
  /**
   * The onboarding state object is captured once at construction, but shouldEnable reads its
   * shouldShowOnboarding value again on every call.
   */
  private val onboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value

  private lateinit var row: Row

  override fun setupUi(builder: Panel) {
    row =
      builder
        .row(null) {
          checkBox(StudioGeminiBundle.message("studio.gemini.settings.rename.title"))
            .comment(StudioGeminiBundle.message("studio.gemini.settings.rename.comment"))
            .bindSelected({ editorSettings.enableSmartSuggestion }, { editorSettings.enableSmartSuggestion = it })
        }
        .visible(StudioBotFlags.isRenameActionEnabled())
        .enabled(shouldEnable())
  }

  override fun update() {
    // update may be called before setupUi has assigned row, so the isInitialized check keeps the
    // lateinit access from throwing.
    if (::row.isInitialized) row.enabled(shouldEnable())
  }

  private fun shouldEnable(): Boolean {
    return botSettings.isContextSharingEnabled(project) &&
      authenticator.isAuthorized() &&
      onboardingState.shouldShowOnboarding.value == false
  }
}
