// Stand-in for the IntelliJ Platform's window manager (host, not served): frames and status bars the launcher registers.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.WindowManager
import java.awt.KeyboardFocusManager
import java.awt.Window
import javax.swing.JFrame

open class WindowManagerEx : WindowManager() {
  private val frames = LinkedHashMap<Project, JFrame>()
  private val statusBars = LinkedHashMap<Project, StatusBar>()

  /** Host side: the launcher registers the project's frame and status bar. */
  fun register(project: Project, frame: JFrame, statusBar: StatusBar) {
    frames[project] = frame
    statusBars[project] = statusBar
  }

  override fun getFrame(project: Project?): JFrame? = frames[project] ?: frames.values.firstOrNull()
  override fun getStatusBar(project: Project): StatusBar? = statusBars[project]

  fun getMostRecentFocusedWindow(): Window? =
    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow ?: frames.values.firstOrNull { it.isVisible }

  companion object {
    private val instance = WindowManagerEx()
    @JvmStatic fun getInstanceEx(): WindowManagerEx = instance
  }
}
