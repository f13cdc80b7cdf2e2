// Stand-in for the IntelliJ Platform's NewUI switch (host, not served): on unless the system property turns it off.
package com.intellij.ui

object NewUI {
  @JvmStatic fun isEnabled(): Boolean = System.getProperty("ide.experimental.ui", "true").toBoolean()
}
