package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.FileRange
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleManager
import org.jetbrains.kotlin.idea.KotlinLanguage

/** Formats code that an insertion or a fix wrote, in files of one language. */
interface CodeFormatter {
  val language: Language

  /**
   * Commits the document of the element [element] gives (re-resolved after the commit) and formats the element
   * when it is of this formatter's language. Runs under the write lock.
   */
  fun commitAndFormatElementIfNeeded(element: () -> PsiElement?) {
    val file = element()?.containingFile ?: return
    val documents = PsiDocumentManager.getInstance(file.project)
    documents.getDocument(file)?.let { documents.doPostponedOperationsAndUnblockDocument(it); documents.commitDocument(it) }
    val target = element()?.takeIf { it.isValid && it.language.isKindOf(language) } ?: return
    format(target, target.textRange)
  }

  /** Formats [range] of its file. Runs under the write lock. */
  fun formatRange(range: FileRange) {
    val file = range.file.takeIf { it.language.isKindOf(language) } ?: return
    format(file, range.range)
  }

  private fun format(element: PsiElement, range: TextRange) {
    val project = element.project
    val file = element.containingFile ?: return
    val styleManager = project.getService(CodeStyleManager::class.java)
    if (styleManager != null) {
      styleManager.reformatRange(file, range.startOffset, range.endOffset)
      return
    }
    // Without the platform's formatter: re-indent the lines of the range by bracket depth.
    val documents = PsiDocumentManager.getInstance(project)
    val document = documents.getDocument(file) ?: return
    documents.doPostponedOperationsAndUnblockDocument(document)
    reindent(document, range)
    documents.commitDocument(document)
  }

  companion object {
    /**
     * Indents each line that starts in [range] by the depth of the open brackets before it, outside strings and
     * comments, in steps of the file's smallest indent (4 spaces in a file without one). A line that [range] starts
     * in the middle of keeps its indent.
     */
    internal fun reindent(document: Document, range: TextRange) {
      val text = document.charsSequence
      val indent = " ".repeat(
        text.lineSequence().map { line -> line.takeWhile { it == ' ' }.length }.filter { it > 0 }.minOrNull() ?: 4
      )
      val startOffset = range.startOffset.coerceIn(0, text.length)
      val startLine = document.getLineNumber(startOffset)
      val startsInCode = text.subSequence(document.getLineStartOffset(startLine), startOffset).isBlank()
      val firstLine = if (startsInCode) startLine else startLine + 1
      val lastLine = document.getLineNumber(range.endOffset.coerceIn(0, text.length))
      var depth = 0
      var inBlockComment = false
      var inRawString = false
      // The depth before the range comes from the lines above it.
      val newLines = ArrayList<Pair<Int, String>>()
      for (line in 0..lastLine) {
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        val content = text.subSequence(start, end).toString()
        val trimmed = content.trim()
        val leadingClose = trimmed.takeWhile { it == '}' || it == ')' || it == ']' }.length
        if (line >= firstLine && !inRawString && trimmed.isNotEmpty()) {
          val level = (depth - leadingClose).coerceAtLeast(0)
          val prefix = if (inBlockComment || trimmed.startsWith("*")) " " else ""
          newLines += line to (indent.repeat(level) + prefix + trimmed)
        } else if (line >= firstLine && trimmed.isEmpty() && content.isNotEmpty()) {
          newLines += line to ""
        }
        var i = 0
        var quote: Char? = null
        while (i < content.length) {
          val c = content[i]
          when {
            inBlockComment -> if (content.startsWith("*/", i)) { inBlockComment = false; i++ }
            inRawString -> if (content.startsWith("\"\"\"", i)) { inRawString = false; i += 2 }
            quote != null -> if (c == '\\') i++ else if (c == quote) quote = null
            content.startsWith("//", i) -> i = content.length
            content.startsWith("/*", i) -> { inBlockComment = true; i++ }
            content.startsWith("\"\"\"", i) -> { inRawString = true; i += 2 }
            c == '"' || c == '\'' -> quote = c
            c == '{' || c == '(' || c == '[' -> depth++
            c == '}' || c == ')' || c == ']' -> depth = (depth - 1).coerceAtLeast(0)
          }
          i++
        }
      }
      for ((line, newText) in newLines.asReversed()) {
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        if (document.charsSequence.subSequence(start, end).toString() != newText) document.replaceString(start, end, newText)
      }
    }
  }
}

/** Formats Java code. */
object JavaFormatter : CodeFormatter {
  override val language: Language get() = JavaLanguage.INSTANCE
}

/** Formats Kotlin code. */
object KotlinFormatter : CodeFormatter {
  override val language: Language get() = KotlinLanguage.INSTANCE
}
