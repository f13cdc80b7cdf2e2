package com.android.studio.ml

/** Neutral branding, used by model providers that bring none of their own. */
object DefaultProductBrandingProvider : ProductBrandingProvider {
  override fun getProductName(): String = "AI Assistant"

  override fun getChatWelcomeMessage(): String = "Ask a question about your code or your project."

  override fun getSampleQueries(): List<String> =
    listOf(
      "Explain the code in the open file",
      "Write a unit test for this class",
      "How do I read a file line by line in Kotlin?",
    )

  /** No documentation page: an empty string. */
  override fun getDocumentationUrl(): String = ""

  override fun getCompletionStatusProductPrefix(): String = getProductName()

  override fun isPreview(): Boolean = false
}
