// Stand-in for the IntelliJ Platform's FileEditorManager (host, not served): opens files in text editors and tells the host and listeners.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

abstract class FileEditorManager(val project: Project) {
  private val editors = LinkedHashMap<VirtualFile, FileEditor>()
  /** The editor last opened or selected. */
  var selectedEditor: FileEditor? = null
    private set

  /**
   * Host hook: the launcher adds a callback here to show an editor that was opened or selected (the
   * flag says whether focus was asked for).
   */
  val hostListeners = CopyOnWriteArrayList<(FileEditor, Boolean) -> Unit>()

  val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }
  val allEditors: Array<FileEditor> get() = synchronized(editors) { editors.values.toTypedArray() }
  /**
   * This holds at most one file here, whereas the platform lists the selected file of each editor
   * window.
   */
  val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selectedEditor?.file).toTypedArray()
  val selectedTextEditor: Editor? get() = (selectedEditor as? TextEditor)?.editor

  fun isFileOpen(file: VirtualFile) = synchronized(editors) { file in editors }

  fun openFile(file: VirtualFile): Array<FileEditor> = openFile(file, true)

  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> = arrayOf(open(file, focusEditor))

  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
    val editor = open(descriptor.file, focusEditor)
    (editor as? TextEditor)?.let { descriptor.navigateIn(it.editor) }
    return listOf(editor)
  }

  private fun open(file: VirtualFile, focus: Boolean): FileEditor {
    var opened = false
    val editor = synchronized(editors) {
      editors.getOrPut(file) {
        opened = true
        val document = requireNotNull(FileDocumentManager.getInstance().getDocument(file)) { "No document for $file" }
        // Only a text editor is ever built here, and a file with no document fails the require;
        // the platform instead chooses among registered file editor providers.
        TextEditorImpl(file, EditorFactory.getInstance().createEditor(document, project, file, false, EditorKind.MAIN_EDITOR))
      }
    }
    val publisher = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
    if (opened) publisher.fileOpened(this, file)
    select(editor)
    hostListeners.forEach { it(editor, focus) }
    if (focus) editor.component.let { (editor as? TextEditor)?.editor?.contentComponent ?: it }.requestFocusInWindow()
    return editor
  }

  private fun select(editor: FileEditor) {
    val old = selectedEditor
    EditorHistoryManager.getInstance(project).fileSelected(editor.file)
    if (old === editor) return
    selectedEditor = editor
    shown(editor)
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .selectionChanged(FileEditorManagerEvent(this, old?.file, old, editor.file, editor))
  }

  fun closeFile(file: VirtualFile) {
    val editor = synchronized(editors) { editors.remove(file) } ?: return
    if (selectedEditor === editor) {
      selectedEditor = null
      allEditors.lastOrNull()?.let { next -> select(next); hostListeners.forEach { it(next, false) } }
    }
    editor.dispose()
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
  }

  /** Called when [editor] becomes the selected one. */
  protected open fun shown(editor: FileEditor) {}

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = FileEditorManagerEx.getInstanceEx(project)
  }
}
