// Stand-in for the IntelliJ Platform's window and focus managers (host, not served): only the members this plug-in calls.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.WindowManagerEx
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Window
import javax.swing.JFrame
import javax.swing.SwingUtilities

abstract class WindowManager {
  abstract fun getFrame(project: Project?): JFrame?
  abstract fun getStatusBar(project: Project): StatusBar?
  open fun suggestParentWindow(project: Project?): Window? =
    KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: getFrame(project)

  companion object {
    @JvmStatic fun getInstance(): WindowManager = WindowManagerEx.getInstanceEx()
  }
}

/** Runs focus requests on the event thread once the events queued so far are done. */
open class IdeFocusManager {
  open fun doWhenFocusSettlesDown(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  open fun requestFocus(component: Component, forced: Boolean) {
    SwingUtilities.invokeLater { if (forced) component.requestFocus() else component.requestFocusInWindow() }
  }

  companion object {
    private val instance = IdeFocusManager()
    @JvmStatic fun getGlobalInstance(): IdeFocusManager = instance
    @JvmStatic fun getInstance(project: Project?): IdeFocusManager = instance
  }
}
