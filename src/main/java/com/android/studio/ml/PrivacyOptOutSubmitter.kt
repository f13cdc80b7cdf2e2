package com.android.studio.ml

/** Interface which exposes a method to show the privacy choices dialog. */
interface PrivacyOptOutSubmitter {
  fun showPrivacyOptOutDialog()

  fun shouldShowPrivacyDialogInStatusBar(): Boolean

  companion object {
    /**
     * This is a getter, so every read follows whichever model provider is active at that moment.
     */
    val instance
      get() = ModelProvider.activeModelProvider().privacyOptOutSubmitter
  }
}
