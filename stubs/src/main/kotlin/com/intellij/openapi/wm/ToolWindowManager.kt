// Stand-in for the IntelliJ Platform's tool-window manager (host, not served): only the members this plug-in calls.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import javax.swing.SwingUtilities

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?
  abstract val toolWindowIds: Array<String>
  open fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = ToolWindowManagerEx.getInstanceEx(project)
  }
}
