// Stand-in for the IntelliJ Platform's copy-paste processors (host, not served): only the members this plug-in calls.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiFile
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/** Data carried with copied text, under its [flavor]. */
interface TextBlockTransferableData {
  val flavor: DataFlavor? get() = null
}

abstract class CopyPastePostProcessor<T : TextBlockTransferableData> {
  open fun requiresAllDocumentsToBeCommitted(editor: Editor, project: Project): Boolean = true
  abstract fun collectTransferableData(file: PsiFile, editor: Editor, startOffsets: IntArray, endOffsets: IntArray): List<T>
  open fun extractTransferableData(content: Transferable): List<T> = emptyList()
  open fun processTransferableData(
    project: Project,
    editor: Editor,
    bounds: RangeMarker,
    caretOffset: Int,
    indented: Ref<in Boolean>,
    values: MutableList<out T>,
  ) {}

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<CopyPastePostProcessor<out TextBlockTransferableData>>("com.intellij.copyPastePostProcessor")
  }
}
