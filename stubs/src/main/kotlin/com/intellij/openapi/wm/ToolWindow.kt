// Stand-in for the IntelliJ Platform's tool windows (host, not served): only the members this plug-in calls.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.Icon
import javax.swing.JComponent

interface ToolWindow {
  val id: String
  val project: Project
  val component: JComponent
  val contentManager: ContentManager
  val disposable: Disposable
  val isVisible: Boolean
  var title: String?
  var stripeTitle: String
  var icon: Icon?
  fun show(runnable: Runnable?)
  fun show() = show(null)
  /**
   * Only shows; the platform's activate also focuses the tool window.
   */
  fun activate(runnable: Runnable?) = show(runnable)
  fun hide(runnable: Runnable?)
  fun hide() = hide(null)
}

class ToolWindowAnchor private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val TOP = ToolWindowAnchor("top")
    @JvmField val LEFT = ToolWindowAnchor("left")
    @JvmField val BOTTOM = ToolWindowAnchor("bottom")
    @JvmField val RIGHT = ToolWindowAnchor("right")
    /**
     * Unknown text gives RIGHT here; the platform's fromText throws IllegalArgumentException.
     */
    @JvmStatic fun fromText(text: String) = listOf(TOP, LEFT, BOTTOM, RIGHT).firstOrNull { it.name == text } ?: RIGHT
  }
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
  fun init(toolWindow: ToolWindow) {}
  fun shouldBeAvailable(project: Project): Boolean = true
}
