/*
 * Exposes feature switches as booleans read from the cached experiment flags. Each switch falls
 * back to its production default when the fetched flags lack it. The file also fixes which
 * assistant features this back end reports as on or off.
 */
package com.google.tools.intellij.aiplugin.flag

import com.android.studio.ml.bot.StudioBotFlags
import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.google.cloud.tools.intellij.experimentation.FlagType
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The back end's feature switches, read from its experiment flags. */
@Service
class FeatureFlagsService {
  companion object {
    @JvmStatic fun getInstance(): FeatureFlagsService = service()

    /** Tier-aware onboarding (free tier); on unless the experiments service turns it off. */
    val enableFreeTier = ExperimentFlag("AiPlugin__enable_free_tier", true, FlagType.BOOLEAN)
    /**
     * Off by default, so only a fetched flag turns the gutter icon on.
     */
    private val generationIconInGutter = ExperimentFlag("AiPlugin__generation_icon_in_gutter", false, FlagType.BOOLEAN)
  }

  /**
   * Read on each access, so it follows the latest fetched flags.
   */
  val isGenerationIconInGutterEnabled: Boolean
    get() = service<ExperimentationFlagsService>().getValue(generationIconInGutter)

  fun tierAwareOnboardingEnabled(): Boolean = service<ExperimentationFlagsService>().getValue(enableFreeTier)
}

/** The assistant features this back end offers. */
class AiPluginCoreFlags private constructor() : StudioBotFlags {
  companion object {
    /**
     * Shared instance whose answers are constants and do not read experiment flags.
     */
    @JvmField val INSTANCE = AiPluginCoreFlags()
  }

  override fun isHallucinationDetectorEnabled() = false

  override fun areTransformsEnabled() = true

  override fun areExperimentalSlashActionsEnabled() = false

  override fun isPromptLibraryEnabled() = true

  override fun isRenameActionEnabled() = false
}
