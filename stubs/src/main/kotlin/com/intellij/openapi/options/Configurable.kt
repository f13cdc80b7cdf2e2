// Stand-in for the IntelliJ Platform's settings page API (host, not served): Configurable and its kin, only the members
// this plug-in calls.
package com.intellij.openapi.options

import javax.swing.Icon
import javax.swing.JComponent

/** A settings page: builds its component, and loads, checks and stores its values. */
interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  @Throws(ConfigurationException::class)
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}

  /** A page whose project or application level is known only at run time. */
  interface VariableProjectAppLevel {
    fun isProjectLevel(): Boolean
  }

  /** A page that shows a badge next to its name. */
  interface Promo {
    fun getPromoIcon(): Icon
  }
}

interface ConfigurableWithId : Configurable {
  fun getId(): String
}

interface SearchableConfigurable : ConfigurableWithId

/** Makes a settings page, or none when it does not apply. */
abstract class ConfigurableProvider {
  abstract fun createConfigurable(): Configurable?
  open fun canCreateConfigurable(): Boolean = true
}

open class ConfigurationException(message: String?, val title: String? = null) : Exception(message) {
  constructor(message: String?) : this(message, null)
}

/** A named set of values the user picks among. */
interface Scheme {
  fun getName(): String
}
