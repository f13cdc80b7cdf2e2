package com.android.studio.ml

/**
 * The branding provider provides configuration related to product appearance. For instance, which
 * name to show to the user.
 */
interface ProductBrandingProvider {
  fun getProductName(): String

  fun getChatWelcomeMessage(): String

  fun getSampleQueries(): List<String>

  fun getDocumentationUrl(): String

  fun getCompletionStatusProductPrefix(): String

  fun isPreview(): Boolean

  companion object {
    /**
     * This is a getter rather than a stored value, so every access asks the currently active model
     * provider again.
     */
    val instance
      get() = ModelProvider.activeModelProvider().productBranding()
  }
}
