/*
 * Looks up localized texts by key in the messages.SmlIjBundle resource bundle and formats them
 * with the given parameters.
 */
package com.google.tools.intellij.aiplugin

import com.intellij.AbstractBundle
import com.intellij.openapi.util.NotNullLazyValue
import java.util.ResourceBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls private const val BUNDLE = "messages.SmlIjBundle"

/** Message bundle of the cloud back end's onboarding, survey and citation texts. */
object SmlIjBundle {
  /**
   * The bundle loads on first use and is soft-referenced, so it can be loaded again if memory
   * pressure drops it.
   */
  private val bundle = NotNullLazyValue.softLazy<ResourceBundle> { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    AbstractBundle.message(bundle.get(), key, *params)
}
