// Stand-in for the IntelliJ Platform's FileEditorManagerEx (host, not served): the editor area of one project.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.EditorWindowHolder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import java.awt.BorderLayout
import javax.swing.JPanel

class FileEditorManagerEx private constructor(project: Project) : FileEditorManager(project) {
  private val window = EditorWindow(this)

  /** The editor area: one window panel showing the selected editor. The host puts it in its frame. */
  val splitters = JPanel(BorderLayout())

  private val windowPanel = object : JPanel(BorderLayout()), EditorWindowHolder {
    override val editorWindow get() = window
  }

  init { splitters.add(windowPanel, BorderLayout.CENTER) }

  override fun shown(editor: FileEditor) = show(editor)

  private fun show(editor: FileEditor?) {
    windowPanel.removeAll()
    editor?.let { windowPanel.add(it.component, BorderLayout.CENTER) }
    windowPanel.revalidate()
    windowPanel.repaint()
  }

  /** Leaves one window with the selected editor in it. */
  fun unsplitAllWindow() = show(selectedEditor)

  companion object {
    private val KEY = Key.create<FileEditorManagerEx>("FileEditorManagerEx")

    @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, FileEditorManagerEx(project))
  }
}
