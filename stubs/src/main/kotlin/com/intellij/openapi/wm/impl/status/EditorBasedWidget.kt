// Stand-in for the IntelliJ Platform's editor-based status-bar widget (host, not served): only the members this plug-in calls.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.util.messages.MessageBusConnection

abstract class EditorBasedWidget protected constructor(protected val project: Project) : StatusBarWidget {
  protected val myConnection: MessageBusConnection = project.messageBus.connect(this)
  protected var statusBar: StatusBar? = null
    private set

  /** The file of the editor selected in the project's editor area, if any. */
  protected open val selectedFile: VirtualFile?
    get() = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()

  override fun install(statusBar: StatusBar) {
    this.statusBar = statusBar
  }
}
