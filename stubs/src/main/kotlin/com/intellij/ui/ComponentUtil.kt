// Stand-in for the IntelliJ Platform's ComponentUtil (host, not served): only the members this plug-in calls.
package com.intellij.ui

import java.awt.Component

object ComponentUtil {
  /** The nearest of [component] and its ancestors that is a [type], or null. */
  @JvmStatic fun <T> getParentOfType(type: Class<out T>, component: Component?): T? {
    var c = component
    while (c != null) {
      if (type.isInstance(c)) return type.cast(c)
      c = c.parent
    }
    return null
  }
}
