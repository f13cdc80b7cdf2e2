// Stand-in for the IntelliJ Platform's ActionUtil (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.util.Key

object ActionUtil {
  /** Presentation property: a toolbar shows the action's text next to its icon. */
  @JvmField val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = Key.create("SHOW_TEXT_IN_TOOLBAR")
}
