/*
 * Gives the IDE's AI framework this plugin's parts through one provider: model, completion,
 * transforms, citations, errors, onboarding, privacy opt-out, settings and analytics. Most parts
 * are built once, when the provider is constructed. The onboarding provider and the settings list
 * are created anew on each call. The reported state is read from the shared onboarding state and
 * the health checker's license issue, and licensing is checked only once onboarding has finished.
 * The licensing issue flow merges the health checker's issue with the user tier's privacy notice.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.PrivacyOptOutSubmitter
import com.android.studio.ml.SmlCodeEditedListener
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.tools.idea.studiobot.Model
import com.google.tools.intellij.aiplugin.analytics.AiPluginCodeEditedListener
import com.google.tools.intellij.aiplugin.analytics.AiPluginCompletionEventListener
import com.google.tools.intellij.aiplugin.analytics.AiPluginMetricsReporter
import com.google.tools.intellij.aiplugin.feedback.AiPluginPrivacyOptOutSubmitter
import com.google.tools.intellij.aiplugin.flag.AiPluginCoreFlags
import com.google.tools.intellij.aiplugin.onboarding.AiPluginOnboardingProvider
import com.google.tools.intellij.aiplugin.onboarding.AiPluginOnboardingState
import com.google.tools.intellij.aiplugin.onboarding.HealthChecker
import com.google.tools.intellij.aiplugin.settings.AiPluginConfigurableContributor
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class AiPluginModelProvider : ModelProvider {
  override val id = "com.google.tools.intellij.aiplugin.AiPlugin"

  override val model: Model = AiPluginModel()

  override val completionModel = AiPluginCompletionModel()

  override val transformService = AiPluginTransformService()

  override val citationHandler = AiPluginCitationHandler()

  override val completionEventListener = AiPluginCompletionEventListener()

  override val errorHandler = AiPluginErrorHandler()

  /**
   * The project argument is not used, and each call returns a new onboarding provider.
   */
  override fun createOnboardingProvider(project: Project): OnboardingProvider {
    return AiPluginOnboardingProvider()
  }

  override val privacyOptOutSubmitter: PrivacyOptOutSubmitter = AiPluginPrivacyOptOutSubmitter()

  override fun configurableContributors(): List<ConfigurableContributor> {
    return listOf(AiPluginConfigurableContributor())
  }

  /** Indicates whether the AI provider/model is enabled in the IDE */
  override val isEnabled: Boolean
    get() = true

  override val isGeoLocked: Boolean
    get() = false

  override val supportsEnterpriseTier: Boolean
    get() = true

  /**
   * Checked in order: any onboarding state other than ONBOARDED gives Onboarding with the status
   * bar text; otherwise a license issue of Error severity gives MissingRequirements.
   */
  override val state: ModelProvider.State
    get() = if (AiPluginOnboardingState.getInstance().currentState.value !=
      OnboardingState.State.ONBOARDED
    ) {
      ModelProvider.State.Onboarding(
        AiPluginOnboardingState.getInstance().getStatusBarDescription()
      )
    } else {
      // A null issue, or one of any other severity, is not equal to Error and so falls through to
      // Ready.
      if (service<HealthChecker>().licenseIssue.value?.severity ==
        ModelError.Severity.Error
      ) {
        ModelProvider.State.MissingRequirements(
          SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.subscriptionRequired")
        )
      } else {
        ModelProvider.State.Ready
      }
    }

  override fun featureFlags(): StudioBotFlags {
    return AiPluginCoreFlags.INSTANCE
  }

  override fun productBranding(): AiPluginProductBrandingProvider {
    return AiPluginProductBrandingProvider
  }

  override fun metricsReporter(): MetricsReporter {
    return AiPluginMetricsReporter
  }

  /**
   * Looked up through getInstance on each access instead of being held in a field.
   */
  override val codeEditedListener: SmlCodeEditedListener
    get() = AiPluginCodeEditedListener.getInstance()

  /**
   * Any tier state other than Ready maps to null, so a privacy notice appears only once the tier
   * is Ready.
   */
  override val licensingIssue: Flow<ModelIssue?>
    get() {
      // Show the privacy notice issue when needed.
      val privacyNoticeIssue =
        UserTierService.getInstance().currentState.map {
          (it as? UserTierService.State.Ready)?.privacyNotice
        }

      // combine emits once both flows have a value and again on each change to either. A non-null
      // privacy notice takes priority over the license issue, and the result is null only when
      // both are null.
      return service<HealthChecker>().licenseIssue.combine(privacyNoticeIssue) {
        licensingIssue,
        privacyIssue ->
        privacyIssue ?: licensingIssue
      }
    }
}
