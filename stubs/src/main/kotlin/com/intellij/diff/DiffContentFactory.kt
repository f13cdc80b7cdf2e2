// Stand-in for the IntelliJ Platform's DiffContentFactory (host, not served): only the members this plug-in calls.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class DiffContentFactory {
  /** The content of [file] as it is now, through its document. */
  open fun create(project: Project?, file: VirtualFile): DocumentContent =
    DocumentContent(requireNotNull(FileDocumentManager.getInstance().getDocument(file)) { "No document for $file" }, file)

  /** [text] shown as if it were the content of [highlightFile]. */
  open fun create(project: Project?, text: String, highlightFile: VirtualFile?): DocumentContent =
    DocumentContent(EditorFactory.getInstance().createDocument(text).also { it.setReadOnly(true) }, highlightFile)

  companion object {
    private val INSTANCE = DiffContentFactory()
    @JvmStatic fun getInstance(): DiffContentFactory = INSTANCE
  }
}
