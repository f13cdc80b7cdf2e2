// Stand-in for the IntelliJ Platform's tool-window manager (host, not served): holds the project's tool windows.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.ToolWindowImpl
import java.util.concurrent.CopyOnWriteArrayList

interface ToolWindowEx : ToolWindow

open class ToolWindowManagerEx(val project: Project) : ToolWindowManager() {
  private val windows = LinkedHashMap<String, ToolWindowImpl>()

  override fun getToolWindow(id: String?): ToolWindow? = synchronized(windows) { windows[id] }
  override val toolWindowIds: Array<String> get() = synchronized(windows) { windows.keys.toTypedArray() }
  val toolWindows: List<ToolWindowImpl> get() = synchronized(windows) { windows.values.toList() }

  /** Host side: told of each tool window registered, so the launcher can show one registered after its window was built. */
  val hostListeners = CopyOnWriteArrayList<(ToolWindowImpl) -> Unit>()

  /** Host side: the launcher registers each tool window that plugin.xml declares. */
  fun register(window: ToolWindowImpl) {
    synchronized(windows) { windows[window.id] = window }
    hostListeners.forEach { it(window) }
  }

  /** Host side: the IDE's own tool window [id] (Run, Terminal), registered at the bottom on first use. */
  fun hostToolWindow(id: String): ToolWindowImpl =
    synchronized(windows) { windows[id] } ?: ToolWindowImpl(id, project, ToolWindowAnchor.BOTTOM).also { register(it) }

  fun hideToolWindow(id: String, moveFocus: Boolean) {
    getToolWindow(id)?.hide(null)
  }

  companion object {
    private val KEY = Key.create<ToolWindowManagerEx>("host.toolWindowManager")

    @JvmStatic fun getInstanceEx(project: Project): ToolWindowManagerEx =
      project.getUserData(KEY) ?: synchronized(KEY) {
        project.getUserData(KEY) ?: ToolWindowManagerEx(project).also { project.putUserData(KEY, it) }
      }
  }
}
