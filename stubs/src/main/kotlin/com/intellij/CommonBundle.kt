// Stand-in for the IntelliJ Platform's CommonBundle (host, not served): only the members this plug-in calls.
package com.intellij

object CommonBundle {
  @JvmStatic fun getErrorTitle(): String = "Error"
  @JvmStatic fun getOkButtonText(): String = "OK"
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
}
