// Stand-in for Jewel's IntelliJIconKey (not served): where an icon's image lies on the classpath.
package org.jetbrains.jewel.ui.icon

import com.intellij.ui.NewUI

/** [path] and [newUiPath] are classloader paths (no leading slash) looked up through [iconClass]. */
class IntelliJIconKey(val path: String, val newUiPath: String, val iconClass: Class<*>) {
  /** The path for the current look. */
  fun path(isNewUi: Boolean = NewUI.isEnabled()): String = if (isNewUi) newUiPath else path

  override fun equals(other: Any?): Boolean =
    other is IntelliJIconKey && other.path == path && other.newUiPath == newUiPath && other.iconClass == iconClass

  override fun hashCode(): Int = (path.hashCode() * 31 + newUiPath.hashCode()) * 31 + iconClass.hashCode()
  override fun toString(): String = "IntelliJIconKey($path, $newUiPath)"
}
