// Stand-in for the IntelliJ Platform's CodeFloatingToolbar (host, not served): a toolbar floating over an editor's
// selection, found by its editor.
package com.intellij.ui.codeFloatingToolbar

import com.intellij.openapi.editor.Editor
import java.util.WeakHashMap
import javax.swing.JComponent
import javax.swing.SwingUtilities

class CodeFloatingToolbar(val editor: Editor, val component: JComponent) {
  init {
    synchronized(toolbars) { toolbars[editor] = this }
  }

  /** Hides the toolbar once the current event is handled. */
  fun scheduleHide() {
    SwingUtilities.invokeLater { component.isVisible = false }
  }

  companion object {
    private val toolbars = WeakHashMap<Editor, CodeFloatingToolbar>()

    @JvmStatic fun getToolbar(editor: Editor?): CodeFloatingToolbar? =
      editor?.let { synchronized(toolbars) { toolbars[it] } }
  }
}
