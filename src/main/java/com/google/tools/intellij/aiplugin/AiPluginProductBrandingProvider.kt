package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ProductBrandingProvider
import com.intellij.openapi.application.ApplicationInfo

/** This object defines a few product branding elements for AiPlugin. */
object AiPluginProductBrandingProvider : ProductBrandingProvider {
  /**
   * This must match the number of sampleQueryN keys in the bundle, numbered from 1.
   */
  private const val TOTAL_SAMPLE_QUERIES_COUNT = 4
  private const val DOCUMENTATION_URL = "https://cloud.google.com/products/gemini/code-assist"

  override val isPreview: Boolean
    get() = false

  override val productName
    get() = SmlIjBundle.message("aiplugin.product.name")

  override val chatWelcomeMessage
    get() =
      SmlIjBundle.message(
        "aiplugin.timeline.welcome.instructions.html",
        ApplicationInfo.getInstance().getVersionName(),
      )

  /**
   * The list of sample queries the user can choose to quickly experience Gemini for the first time.
   */
  private val allSampleQueries =
    (1..TOTAL_SAMPLE_QUERIES_COUNT).map {
      // Keys are built as sampleQuery1 through sampleQuery4.
      SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery$it.html")
    }

  /**
   * The list is resolved once, when the object is initialized, and the same instance is returned
   * on every call.
   */
  override val sampleQueries get() = allSampleQueries

  override val documentationUrl: String
    get() = DOCUMENTATION_URL

  override val completionStatusProductPrefix
    get() = SmlIjBundle.message("aiplugin.completion.status.bar.prefix")
}
