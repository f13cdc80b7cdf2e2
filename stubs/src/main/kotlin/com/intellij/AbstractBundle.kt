// Stand-in for the IntelliJ Platform's AbstractBundle (cut down in the kotlin-compiler jar): keeps every member of the
// jar's copy and adds the static message(bundle, key, params) this plug-in calls.
package com.intellij

import java.util.Locale
import java.util.ResourceBundle
import java.util.function.Supplier

/** Messages of one resource bundle, looked up by key and formatted with parameters. */
open class AbstractBundle private constructor(private val loader: ClassLoader?, private val pathToBundle: String) {
  @Volatile private var bundle: ResourceBundle? = null

  constructor(bundleClass: Class<*>, pathToBundle: String) : this(bundleClass.classLoader, pathToBundle)

  protected constructor(pathToBundle: String) : this(null, pathToBundle)

  protected val bundleClassLoader: ClassLoader get() = loader ?: javaClass.classLoader

  open fun getMessage(key: String, vararg params: Any?): String = message(getResourceBundle(bundleClassLoader), key, *params)

  open fun getLazyMessage(key: String, vararg params: Any?): Supplier<String> = Supplier { getMessage(key, *params) }

  fun getResourceBundle(classLoader: ClassLoader): ResourceBundle =
    bundle ?: getBundle(false, classLoader).also { bundle = it }

  protected open fun getBundle(isDefault: Boolean, classLoader: ClassLoader): ResourceBundle =
    findBundle(pathToBundle, classLoader, ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES))

  protected open fun findBundle(pathToBundle: String, loader: ClassLoader, control: ResourceBundle.Control): ResourceBundle =
    findBundle(pathToBundle, loader, control, Locale.getDefault())

  protected fun findBundle(pathToBundle: String, loader: ClassLoader, control: ResourceBundle.Control, locale: Locale): ResourceBundle =
    ResourceBundle.getBundle(pathToBundle, locale, loader, control)

  companion object {
    /** The bundle at [pathToBundle] in [loader], or [fallback]'s when there is none. */
    fun resolveResourceBundleWithFallback(loader: ClassLoader, pathToBundle: String, fallback: () -> ResourceBundle): ResourceBundle =
      try {
        ResourceBundle.getBundle(pathToBundle, Locale.getDefault(), loader)
      } catch (e: java.util.MissingResourceException) {
        fallback()
      }

    /** The message under [key] in [bundle], with `{n}` placeholders filled from [params]. */
    @JvmStatic
    fun message(bundle: ResourceBundle, key: String, vararg params: Any?): String = messageOrDefault(bundle, key, null, params)
  }
}
