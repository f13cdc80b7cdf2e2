/*
 * Looks up UI strings by key in the messages.StudioGeminiBundle resource bundle and formats them
 * with the given parameters.
 */
package com.android.studio.ml

import com.intellij.AbstractBundle
import com.intellij.openapi.util.NotNullLazyValue
import java.util.ResourceBundle
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.StudioGeminiBundle"

/** Gemini in Android Studio Message Bundle. */
class StudioGeminiBundle private constructor() {
  companion object {
    /**
     * softLazy loads the bundle on first use and holds it through a soft reference, so it can be
     * loaded again if it is collected under memory pressure.
     */
    private val bundle = NotNullLazyValue.softLazy<ResourceBundle> {ResourceBundle.getBundle(BUNDLE)}

    @JvmStatic
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
      return AbstractBundle.message(bundle.get(), key, *params)
    }
  }
}
