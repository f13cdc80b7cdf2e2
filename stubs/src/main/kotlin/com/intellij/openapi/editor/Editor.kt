// Stand-in for the IntelliJ Platform's editor API (host, not served): only the members this plug-in calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val virtualFile: VirtualFile?
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val markupModel: MarkupModel
  val settings: EditorSettings
  val editorKind: EditorKind
  val isViewer: Boolean
  /** The whole editor, with its scroll pane. */
  val component: JComponent
  /** The text area itself. */
  val contentComponent: JComponent
  fun logicalPositionToOffset(pos: LogicalPosition): Int
  fun offsetToLogicalPosition(offset: Int): LogicalPosition
}

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }

data class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int)

interface Caret {
  val editor: Editor
  val offset: Int
  val logicalPosition: LogicalPosition
  fun moveToOffset(offset: Int)
}

interface CaretModel {
  val offset: Int get() = currentCaret.offset
  val logicalPosition: LogicalPosition get() = currentCaret.logicalPosition
  val currentCaret: Caret
  /**
   * primaryCaret and allCarets both give the one current caret, whereas the platform's caret model
   * can hold several carets.
   */
  val primaryCaret: Caret get() = currentCaret
  val allCarets: List<Caret> get() = listOf(currentCaret)
  fun moveToOffset(offset: Int) = currentCaret.moveToOffset(offset)
  fun addCaretListener(listener: com.intellij.openapi.editor.event.CaretListener)
  fun removeCaretListener(listener: com.intellij.openapi.editor.event.CaretListener)
}

interface SelectionModel {
  val editor: Editor
  val selectionStart: Int
  val selectionEnd: Int
  val selectedText: String?
  fun hasSelection(): Boolean = selectionStart != selectionEnd
  fun setSelection(startOffset: Int, endOffset: Int)
  fun removeSelection()
}

interface EditorSettings {
  var isVirtualSpace: Boolean
  var isLineMarkerAreaShown: Boolean
  var isIndentGuidesShown: Boolean
  var isLineNumbersShown: Boolean
  var isFoldingOutlineShown: Boolean
  var isCaretRowShown: Boolean
  var additionalColumnsCount: Int
  var additionalLinesCount: Int
}
