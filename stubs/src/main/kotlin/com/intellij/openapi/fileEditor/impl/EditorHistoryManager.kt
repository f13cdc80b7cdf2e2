// Stand-in for the IntelliJ Platform's editor history and windows (host, not served): only the members this plug-in calls.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile

/** The files selected in editors, oldest first. */
class EditorHistoryManager private constructor() {
  private val files = ArrayList<VirtualFile>()

  val fileList: List<VirtualFile> get() = synchronized(files) { files.filter { it.isValid } }

  fun fileSelected(file: VirtualFile) = synchronized(files) {
    files.remove(file)
    files.add(file)
  }

  companion object {
    private val KEY = Key.create<EditorHistoryManager>("EditorHistoryManager")

    @JvmStatic fun getInstance(project: Project): EditorHistoryManager =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, EditorHistoryManager())
  }
}

class EditorWindow internal constructor(val manager: FileEditorManagerEx) {
  /**
   * This reads the manager's single selected editor, whereas a platform editor window keeps its
   * own selected tab.
   */
  val selectedEditor: FileEditor? get() = manager.selectedEditor

  companion object {
    @JvmField val DATA_KEY: DataKey<EditorWindow> = DataKey.create("EditorWindow")
  }
}

interface EditorWindowHolder {
  val editorWindow: EditorWindow
}
