package com.android.studio.ml

/** A change of the assistant's setup; only the fields that changed are set. */
data class ConfigurationEvent(
  val smlAvailable: Boolean? = null,
  val onboardingStarted: Boolean? = null,
  val onboardingCompleted: Boolean? = null,
  val transformEnabled: Boolean? = null,
  val completionEnabled: Boolean? = null,
  val contextSharingEnabled: Boolean? = null,
  /** The tool window showed onboarding. */
  val showOnboarding: Boolean? = null,
  /** The user reset the assistant, which starts onboarding again. */
  val isReset: Boolean? = null,
)
