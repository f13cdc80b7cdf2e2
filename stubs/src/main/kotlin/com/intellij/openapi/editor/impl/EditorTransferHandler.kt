// Stand-in for the IDE editor's copy and paste (host, not served): a copy carries the data that the
// `copyPastePostProcessor` extensions collect from the selection, a paste hands it back to them after the text is in.
package com.intellij.openapi.editor.impl

import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.TransferHandler

internal class EditorTransferHandler(private val editor: EditorImpl, private val text: TransferHandler) : TransferHandler() {
  @Suppress("UNCHECKED_CAST")
  private fun processors() = CopyPastePostProcessor.EP_NAME.extensionList as List<CopyPastePostProcessor<TextBlockTransferableData>>

  override fun getSourceActions(c: JComponent) = text.getSourceActions(c)

  override fun exportToClipboard(comp: JComponent, clip: Clipboard, action: Int) {
    val area = comp as JTextArea
    val start = area.selectionStart
    val end = area.selectionEnd
    if (start == end) return
    val file = editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) }
    val data = if (file == null) emptyList()
      else processors().flatMap { it.collectTransferableData(file, editor, intArrayOf(start), intArrayOf(end)) }
    clip.setContents(Copied(area.selectedText, data), null)
    if (action == MOVE && area.isEditable) area.replaceSelection("")
  }

  override fun canImport(support: TransferSupport) = support.isDataFlavorSupported(DataFlavor.stringFlavor)

  override fun importData(support: TransferSupport): Boolean {
    val area = support.component as? JTextArea ?: return false
    if (!area.isEditable || !canImport(support)) return false
    val content = support.transferable
    val pasted = content.getTransferData(DataFlavor.stringFlavor) as String
    val values = processors().associateWith { it.extractTransferableData(content) }
    val start = area.selectionStart
    area.replaceSelection(pasted)
    val project = editor.project ?: return true
    val bounds = editor.document.createRangeMarker(start, start + pasted.length)
    for ((processor, data) in values) {
      // The indented flag is always a fresh Ref(false) and is never set, so processors are never
      // told the paste was re-indented, unlike the IDE's paste handling, which sets that flag when
      // it re-indents pasted text.
      if (data.isNotEmpty()) processor.processTransferableData(project, editor, bounds, area.caretPosition, Ref(false), data.toMutableList())
    }
    return true
  }

  /** The copied text, and each collected datum under its own flavor. */
  private class Copied(private val text: String, private val data: List<TextBlockTransferableData>) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = (listOf(DataFlavor.stringFlavor) + data.mapNotNull { it.flavor }).toTypedArray()
    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
    override fun getTransferData(flavor: DataFlavor): Any =
      if (flavor == DataFlavor.stringFlavor) text else data.firstOrNull { it.flavor == flavor } ?: throw UnsupportedFlavorException(flavor)
  }
}
