package com.android.studio.ml.bot.action

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement

/** Reading the selection and the caret's element of an editor. */
object CodeSelectionUtils {
  /** The leaf element at the start of the selection (else at the caret), or null without PSI. */
  fun getCurrentElement(editor: Editor): PsiElement? {
    val project = editor.project ?: return null
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    val selection = editor.selectionModel
    val offset = if (selection.hasSelection()) selection.selectionStart else editor.caretModel.offset
    // At the end of a word the caret is after the element; the one before it is meant.
    return file.findElementAt(offset)?.takeUnless { it.text.isBlank() && offset > 0 } ?: file.findElementAt(offset - 1)
  }

  /** The selected text, or null when nothing is selected. */
  fun getSelectedTextOrNull(editor: Editor): String? =
    editor.selectionModel.takeIf { it.hasSelection() }?.selectedText?.takeIf { it.isNotEmpty() }

  /** The selected range; an empty range at the caret when nothing is selected. */
  fun getSelectionRange(editor: Editor): TextRange {
    val selection = editor.selectionModel
    return if (selection.hasSelection()) TextRange(selection.selectionStart, selection.selectionEnd)
    else TextRange.from(editor.caretModel.offset, 0)
  }

  /**
   * This text with the indent common to its non-blank lines removed. A first line without indent (the text of an
   * element starts at the element, after its line's indent) does not count.
   */
  fun String.removeIndentFrom(): String {
    val lines = lines()
    val firstIndented = lines.first().let { it.isNotBlank() && it.first().isWhitespace() }
    val counted = lines.filterIndexed { i, line -> line.isNotBlank() && (i > 0 || firstIndented) }
    val indent = counted.minOfOrNull { line -> line.takeWhile { it.isWhitespace() }.length } ?: return this
    return lines.mapIndexed { i, line ->
      if (i == 0 && !firstIndented) line else line.drop(minOf(indent, line.takeWhile { it.isWhitespace() }.length))
    }.joinToString("\n")
  }
}
