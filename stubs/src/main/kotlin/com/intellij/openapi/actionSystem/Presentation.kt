// Stand-in for the IntelliJ Platform's Presentation (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import javax.swing.Icon

/**
 * What an action shows: text, description, icon, enabled and visible flags, client properties.
 * Callers use both the property form and the Java setter form, so the setters are also functions.
 */
class Presentation(text: String? = null) : Cloneable {
  @set:JvmName("assignText") var text: String? = text
  var description: String? = null
  var icon: Icon? = null
  @set:JvmName("assignEnabled") var isEnabled: Boolean = true
  @set:JvmName("assignVisible") var isVisible: Boolean = true
  @set:JvmName("assignEnabledAndVisible") var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }
  private val clientProperties = HashMap<Key<*>, Any?>()

  fun setText(text: String?) { this.text = text }
  fun setEnabled(enabled: Boolean) { isEnabled = enabled }
  fun setVisible(visible: Boolean) { isVisible = visible }
  fun setEnabledAndVisible(enabled: Boolean) { isEnabledAndVisible = enabled }

  fun <T> putClientProperty(key: Key<T>, value: T?) { clientProperties[key] = value }

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?

  public override fun clone(): Presentation = Presentation().also { it.copyFrom(this) }

  /** Copies every value of [other] into this one. */
  fun copyFrom(other: Presentation) {
    text = other.text; description = other.description; icon = other.icon
    isEnabled = other.isEnabled; isVisible = other.isVisible
    clientProperties.clear(); clientProperties.putAll(other.clientProperties)
  }
}
