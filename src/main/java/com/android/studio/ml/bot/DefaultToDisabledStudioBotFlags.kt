package com.android.studio.ml.bot

/** The flags of a provider that turns on no optional feature. */
object DefaultToDisabledStudioBotFlags : StudioBotFlags {
  override fun isHallucinationDetectorEnabled() = false

  override fun areTransformsEnabled() = false

  override fun areExperimentalSlashActionsEnabled() = false

  override fun isPromptLibraryEnabled() = false

  override fun isRenameActionEnabled() = false
}
