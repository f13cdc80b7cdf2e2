// Stand-in for the IntelliJ Platform's Registry (cut down in the kotlin-compiler jar): keeps every member of the jar's copy,
// adds stringValue(key) for this plug-in and addKey(key, defaultValue, description) for the launcher (plugin.xml <registryKey>).
package com.intellij.openapi.util.registry

import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

/** Named settings: defaults declared with [addKey], values set through [RegistryValue.setValue]. */
class Registry {
  private val defaults = ConcurrentHashMap<String, String>()
  private val descriptions = ConcurrentHashMap<String, String>()
  private val stored = ConcurrentHashMap<String, ValueWithSource>()
  private val values = ConcurrentHashMap<String, RegistryValue>()

  fun isLoaded(): Boolean = true

  fun getValueChangeListener(): RegistryValueListener = NO_LISTENER

  fun getBundleValueOrNull(key: String): String? = defaults[key]

  @JvmName("getBundleValue\$intellij_platform_util")
  fun getBundleValue(key: String, keyDescriptor: RegistryKeyDescriptor?): String =
    keyDescriptor?.defaultValue ?: defaults[key] ?: throw MissingResourceException("Registry key $key is not defined", "Registry", key)

  /** Values set at run time, by key. */
  fun getStoredProperties(): MutableMap<String, ValueWithSource> = stored

  companion object {
    private val NO_LISTENER = object : RegistryValueListener {}
    private val registry = Registry()

    @JvmStatic fun getInstance(): Registry = registry

    @JvmStatic fun get(key: String): RegistryValue = registry.values.computeIfAbsent(key) { RegistryValue(registry, it, null) }

    @JvmStatic @Throws(MissingResourceException::class) fun `is`(key: String): Boolean = get(key).asBoolean()

    @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean =
      try { get(key).asBoolean() } catch (e: MissingResourceException) { defaultValue }

    @JvmStatic @Throws(MissingResourceException::class) fun intValue(key: String): Int = get(key).asInteger()

    @JvmStatic fun intValue(key: String, defaultValue: Int): Int =
      try { get(key).asInteger() } catch (e: MissingResourceException) { defaultValue }

    @JvmStatic @Throws(MissingResourceException::class) fun stringValue(key: String): String = get(key).asString()

    /** Host side: declares [key] with its default value, as a plugin.xml `<registryKey>` does. */
    @JvmStatic fun addKey(key: String, defaultValue: String, description: String?) {
      registry.defaults[key] = defaultValue
      if (description != null) registry.descriptions[key] = description
      registry.values.remove(key)
    }
  }
}
