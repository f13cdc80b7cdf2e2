// Stand-in for the IntelliJ Platform's FileEditorManagerEx (host, not served): the editor area of one project, which the
// launcher shows: the selected editor, or it and a second editor on its file when split.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditorImpl
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.EditorWindowHolder
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import java.awt.BorderLayout
import javax.swing.JPanel

class FileEditorManagerEx private constructor(project: Project) : FileEditorManager(project) {
  private val window = EditorWindow(this)
  private var second: FileEditor? = null

  /** The editor area: one window panel showing the selected editor. The host puts it in its frame. */
  val splitters = JPanel(BorderLayout())

  private val windowPanel = object : JPanel(BorderLayout()), EditorWindowHolder {
    override val editorWindow get() = window
  }

  init { splitters.add(windowPanel, BorderLayout.CENTER) }

  override fun shown(editor: FileEditor) = show(editor)

  private fun show(editor: FileEditor?, split: Splitter? = null) {
    second?.dispose()
    second = null
    windowPanel.removeAll()
    editor?.let { windowPanel.add(split?.apply { setFirstComponent(it.component) } ?: it.component, BorderLayout.CENTER) }
    windowPanel.revalidate()
    windowPanel.repaint()
  }

  /** Leaves one window with the selected editor in it. */
  fun unsplitAllWindow() = show(selectedEditor)

  /** Shows the selected file in a second editor too, beside the first or, when [vertical], below it. */
  fun split(vertical: Boolean) {
    val editor = selectedEditor ?: return
    val splitter = Splitter(vertical)
    show(editor, splitter)
    val document = FileDocumentManager.getInstance().getDocument(editor.file) ?: return
    second = TextEditorImpl(editor.file, EditorFactory.getInstance().createEditor(document, project, editor.file, false, EditorKind.MAIN_EDITOR))
      .also { splitter.setSecondComponent(it.component) }
  }

  companion object {
    private val KEY = Key.create<FileEditorManagerEx>("FileEditorManagerEx")

    @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, FileEditorManagerEx(project))
  }
}
