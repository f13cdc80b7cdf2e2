package com.android.studio.ml.completion

import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import icons.SmlIcons
import javax.swing.Icon

/**
 * Each state supplies its own icon, tooltip and detail text. Getters rather than stored values
 * mean messages and the product prefix are looked up on every access, not fixed when the singleton
 * is first created.
 */
internal sealed class CompletionStatus {
  abstract val icon: Icon
  abstract val statusTooltip: String

  // Additional detail for the status, or null if there is none.
  abstract val detailedStatus: String?

  /** Completion is disabled by the user. */
  object CodeCompletionDisabled : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Inactive
    override val statusTooltip: String get() = getInactiveStatusString()
    override val detailedStatus: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.disabled")
  }

  /** Completion is enabled, but sharing of codebase context is disabled. */
  object ContextSharingDisabled : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Ignored
    override val statusTooltip: String get() = getInactiveStatusString()
    override val detailedStatus: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.contextSharingDisabled")
  }

  /** Completion is disabled because user is not logged in. */
  object NotLoggedIn : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Inactive
    override val statusTooltip: String get() = getInactiveStatusString()
    override val detailedStatus: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.loggedOut")
  }

  /** Completion is disabled because user is logged in but not authorized.*/
  object NotAuthorized : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Inactive
    override val statusTooltip: String get() = getInactiveStatusString()
    override val detailedStatus: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.notAuthorized")
  }

  /** Indexing is in progress.*/
  object Indexing : CompletionStatus() {
    /**
     * Indexing is the only state that shows the Offline icon.
     */
    override val icon: Icon get() = SmlIcons.StatusBar.Offline
    override val statusTooltip: String get() = getInactiveStatusString()
    override val detailedStatus: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.indexing")
  }

  /** Onboarding is not complete.  */
  data class OnboardingNotComplete(
    override val detailedStatus: String? = null,
  ) : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Inactive
    override val statusTooltip: String get() = getInactiveStatusString()
  }

  /** Completion is disabled because user did not satisfy other requirements.*/
  data class MissingRequirements(
    override val detailedStatus: String,
  ) : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Inactive
    override val statusTooltip: String get() = getInactiveStatusString()
  }

  /** Completion is active. */
  object Active : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Active
    override val statusTooltip: String get() = getActiveStatusString()
    /**
     * The setter is private and nothing in this object assigns it, so the active state always
     * reports null detail.
     */
    override var detailedStatus: String? = null
      private set
  }

  /** If the file is disabled because of unsupported file type */
  object UnsupportedFileType : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Ignored
    override val statusTooltip: String get() = getInactiveStatusString()
    override val detailedStatus: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.unsupportedFileType")
  }

  /** The current file is excluded by an aiexclude config file.*/
  object FileInAiexclude : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Ignored
    override val statusTooltip: String get() = getInactiveStatusString()
    override val detailedStatus: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.aiexclude")
  }

  /** The file is outside of project and a VCS root. */
  object FileOutsideProject : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Ignored
    override val statusTooltip: String get() = getInactiveStatusString()
    override val detailedStatus: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.notInProjectOrVcs")
  }

  /** Completion is disabled because the user reached the quota limit */
  data class QuotaLimitExceeded(
    override val statusTooltip: String,
    override val detailedStatus: String,
  ) : CompletionStatus() {
    override val icon: Icon get() = SmlIcons.StatusBar.Ignored
  }

  /**
   * Every inactive state shares this tooltip, so changing the message changes it for all of them.
   */
  internal fun getInactiveStatusString(): String {
    return SmlBundle.getMessage("sml.completion.statusBarWidget.tooltip.inactive", ProductBrandingProvider.getInstance().completionStatusProductPrefix)
  }

  internal fun getActiveStatusString(): String {
    return SmlBundle.getMessage("sml.completion.statusBarWidget.tooltip.active", ProductBrandingProvider.getInstance().completionStatusProductPrefix)
  }
}
