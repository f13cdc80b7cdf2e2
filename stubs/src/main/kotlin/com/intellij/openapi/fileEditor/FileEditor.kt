// Stand-in for the IntelliJ Platform's file editors (host, not served): only the members this plug-in calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.messages.Topic
import java.util.EventListener
import java.util.EventObject
import javax.swing.JComponent

interface FileEditor : UserDataHolder, Disposable {
  val file: VirtualFile
  val component: JComponent
  val name: String
}

/** A file editor showing a text [editor]. */
interface TextEditor : FileEditor {
  val editor: Editor
}

internal class TextEditorImpl(override val file: VirtualFile, override val editor: Editor) : UserDataHolderBase(), TextEditor {
  override val component: JComponent get() = editor.component
  override val name get() = "Text"
  override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
}

class FileEditorManagerEvent(
  val manager: FileEditorManager,
  val oldFile: VirtualFile?,
  val oldEditor: FileEditor?,
  val newFile: VirtualFile?,
  val newEditor: FileEditor?,
) : EventObject(manager)

interface FileEditorManagerListener : EventListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> =
      Topic(FileEditorManagerListener::class.java, Topic.BroadcastDirection.TO_PARENT)
  }
}

/** Where to open a file: a line and column, or an offset. */
class OpenFileDescriptor private constructor(
  val project: Project,
  val file: VirtualFile,
  val line: Int,
  val column: Int,
  val offset: Int,
) : Navigatable {
  constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, line, column, -1)
  /**
   * The offset is kept as a plain number, so edits made before navigation can shift what it points
   * at; the platform's descriptor tracks its offset with a range marker that moves with edits.
   */
  constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, -1, -1, offset)
  constructor(project: Project, file: VirtualFile) : this(project, file, -1, -1, -1)

  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openEditor(this, requestFocus)
  }

  override fun canNavigate() = file.isValid
  override fun canNavigateToSource() = canNavigate()

  /** Moves the caret of [editor] to this place. */
  fun navigateIn(editor: Editor) {
    val doc = editor.document
    val target = when {
      offset >= 0 -> offset
      line >= 0 && doc.lineCount > 0 -> {
        val l = line.coerceAtMost(doc.lineCount - 1)
        minOf(doc.getLineStartOffset(l) + maxOf(column, 0), doc.getLineEndOffset(l))
      }
      else -> return
    }
    editor.caretModel.moveToOffset(target.coerceIn(0, doc.textLength))
  }
}
