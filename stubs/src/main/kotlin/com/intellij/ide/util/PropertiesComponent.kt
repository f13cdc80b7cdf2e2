// Stand-in for the IntelliJ Platform's PropertiesComponent (cut down in the kotlin-compiler jar): keeps every member of
// the jar's copy and adds setValue(String, String) this plug-in calls.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

/** Named string values of the application. */
abstract class PropertiesComponent {
  abstract fun getValue(name: String): String?

  /** Sets [name] to [value]; a value equal to [defaultValue] is removed. */
  abstract fun setValue(name: String, value: Boolean, defaultValue: Boolean)

  /** Sets [name] to [value]; null removes it. */
  abstract fun setValue(name: String, value: String?)

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

  /** Values kept in memory. */
  private class InMemory : PropertiesComponent() {
    private val values = ConcurrentHashMap<String, String>()
    override fun getValue(name: String): String? = values[name]
    override fun setValue(name: String, value: Boolean, defaultValue: Boolean) =
      setValue(name, if (value == defaultValue) null else value.toString())
    override fun setValue(name: String, value: String?) {
      if (value == null) values.remove(name) else values[name] = value
    }
  }

  companion object {
    private val fallback: PropertiesComponent by lazy { InMemory() }

    /** The registered application service, else values kept in memory. */
    @JvmStatic
    fun getInstance(): PropertiesComponent =
      ApplicationManager.getApplication()?.getService(PropertiesComponent::class.java) ?: fallback
  }
}
