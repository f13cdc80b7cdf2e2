/*
 * Looks up texts by key in the SmlBundle resource bundle and formats them with the given
 * parameters.
 */
package com.android.studio.ml

import com.intellij.AbstractBundle
import com.intellij.openapi.util.NotNullLazyValue
import java.util.ResourceBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.SmlBundle"

/** Message bundle of the AI assistant's chat, completion and settings texts. */
class SmlBundle private constructor() {
  companion object {
    /**
     * The bundle loads on first use. Being soft, it may be released under memory pressure and then
     * loaded again on the next lookup.
     */
    private val bundle = NotNullLazyValue.softLazy<ResourceBundle> { ResourceBundle.getBundle(BUNDLE) }

    @JvmStatic
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
      AbstractBundle.message(bundle.get(), key, *params)

    /**
     * Gives the same result as message.
     */
    @JvmStatic
    fun getMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
      message(key, *params)
  }
}
