package com.android.studio.ml

/** Neutral branding, used by model providers that bring none of their own. */
object DefaultProductBrandingProvider : ProductBrandingProvider {
  override val productName: String = "AI Assistant"

  override val chatWelcomeMessage: String = "Ask a question about your code or your project."

  override val sampleQueries: List<String> =
    listOf(
      "Explain the code in the open file",
      "Write a unit test for this class",
      "How do I read a file line by line in Kotlin?",
    )

  /** No documentation page: an empty string. */
  override val documentationUrl: String = ""

  override val completionStatusProductPrefix: String
    get() = productName

  override val isPreview: Boolean = false
}
