package com.android.studio.ml

/**
 * The branding provider provides configuration related to product appearance. For instance, which
 * name to show to the user.
 */
interface ProductBrandingProvider {
  val productName: String

  val chatWelcomeMessage: String

  val sampleQueries: List<String>

  val documentationUrl: String

  val completionStatusProductPrefix: String

  val isPreview: Boolean

  companion object {
    /**
     * This is a getter rather than a stored value, so every access asks the currently active model
     * provider again.
     */
    @get:JvmName("activeInstance")
    val instance
      get() = ModelProvider.activeModelProvider().productBranding()

    /** The same as [instance]. */
    @JvmStatic fun getInstance(): ProductBrandingProvider = instance
  }
}
