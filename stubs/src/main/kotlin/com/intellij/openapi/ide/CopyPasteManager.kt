// Stand-in for the IntelliJ Platform's CopyPasteManager (host, not served): only the members this plug-in calls.
package com.intellij.openapi.ide

import com.intellij.openapi.application.ApplicationManager
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Transferable

/** The system clipboard (there is none without a display). */
open class CopyPasteManager {
  open fun setContents(content: Transferable) {
    if (!GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)
  }

  companion object {
    private val fallback by lazy { CopyPasteManager() }

    @JvmStatic
    fun getInstance(): CopyPasteManager = ApplicationManager.getApplication()?.getService(CopyPasteManager::class.java) ?: fallback
  }
}
