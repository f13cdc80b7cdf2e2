/*
 * Declares the feature switches a model provider exposes, and the companion lets callers read them
 * from the active provider without holding a reference to one.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ModelProvider

/** The features a model provider turns on; read through the companion for the active provider. */
interface StudioBotFlags {
  fun isHallucinationDetectorEnabled(): Boolean

  fun areTransformsEnabled(): Boolean

  fun areExperimentalSlashActionsEnabled(): Boolean

  fun isPromptLibraryEnabled(): Boolean

  fun isRenameActionEnabled(): Boolean

  companion object {
    /**
     * This is a getter, not a stored value, so every call asks the provider that is active at that
     * moment and a change of provider takes effect at once.
     */
    private val active: StudioBotFlags
      get() = ModelProvider.activeModelProvider().featureFlags()

    fun isHallucinationDetectorEnabled() = active.isHallucinationDetectorEnabled()

    fun areTransformsEnabled() = active.areTransformsEnabled()

    fun areExperimentalSlashActionsEnabled() = active.areExperimentalSlashActionsEnabled()

    fun isPromptLibraryEnabled() = active.isPromptLibraryEnabled()

    fun isRenameActionEnabled() = active.isRenameActionEnabled()
  }
}
