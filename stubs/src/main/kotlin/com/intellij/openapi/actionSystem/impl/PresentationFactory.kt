// Stand-in for the IntelliJ Platform's PresentationFactory (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import java.util.WeakHashMap

/** One presentation per action, copied from the action's template on first request. */
open class PresentationFactory {
  private val presentations = WeakHashMap<AnAction, Presentation>()

  fun getPresentation(action: AnAction): Presentation =
    synchronized(presentations) { presentations.getOrPut(action) { action.templatePresentation.clone() } }
}
