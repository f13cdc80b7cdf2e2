package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.intellij.openapi.project.Project

/**
 * The onboarding of the cloudcode_pa back end: one page, tier-aware ([TierBasedOnboardingPage]) when that flag is on,
 * otherwise choosing the cloud project ([GcpProjectOnboardingPage]).
 */
class AiPluginOnboardingProvider : OnboardingProvider {
  override val pageCount: Int = 1

  override val onboardingState: OnboardingState
    get() = AiPluginOnboardingState.getInstance()

  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage {
    require(index in 0 until pageCount) { "No onboarding page $index" }
    return if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
      TierBasedOnboardingPage(project)
    } else {
      GcpProjectOnboardingPage(project)
    }
  }
}
