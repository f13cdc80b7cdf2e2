package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import com.android.studio.ml.bot.parse.FileRange
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.application.readAction
import com.intellij.psi.PsiDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Helpers for writing chat code into the project's files. */
object CodeInsertionUtils {
  /** Runs [block] on the EDT as one write command named after [parentAction] (one undo step) and returns its value. */
  suspend fun <T> writeAction(project: Project, parentAction: ChunkAction, block: () -> T): T =
    withContext(Dispatchers.EDT) {
      var result: Result<T>? = null
      WriteCommandAction.writeCommandAction(project).withName(parentAction.templateText).run<RuntimeException> {
        result = runCatching(block)
      }
      result!!.getOrThrow()
    }

  /** A pointer that follows [element] through edits of its file. */
  fun <T : PsiElement> createSmartPointer(element: T): SmartPsiElementPointer<T> =
    SmartPointerManager.getInstance(element.project).createSmartPsiElementPointer(element)

  /** Finishes the PSI operations pending on the document of [file] and commits it, so the PSI and the text agree. */
  fun commitAndUnblockDocument(file: PsiFile) {
    val documents = PsiDocumentManager.getInstance(file.project)
    val document = documents.getDocument(file) ?: return
    documents.doPostponedOperationsAndUnblockDocument(document)
    documents.commitDocument(document)
  }

  /** Makes the PSI of [file]'s project current: all documents committed, and indexing over when it is not running on the EDT. */
  fun completeIndexing(file: PsiFile) {
    PsiDocumentManager.getInstance(file.project).commitAllDocuments()
    val dumbService = DumbService.getInstance(file.project)
    if (dumbService.isDumb && !ApplicationManager.getApplication().isDispatchThread) {
      dumbService.waitForSmartMode()
    }
  }

  /**
   * The outermost elements of [file] that lie inside [range] (whitespace left out): the element covering the whole
   * range when there is one, else the children of the common parent that lie in the range.
   */
  fun elementsInRange(file: PsiFile, range: TextRange): List<PsiElement> {
    if (range.isEmpty) return emptyList()
    val first = file.findElementAt(range.startOffset) ?: return emptyList()
    val last = file.findElementAt(range.endOffset - 1) ?: return emptyList()
    var parent: PsiElement = PsiTreeUtil.findCommonParent(first, last) ?: return emptyList()
    if (range.contains(parent.textRange)) {
      while (parent.parent != null && parent.parent !is PsiFile && range.contains(parent.parent.textRange)) parent = parent.parent
      return listOf(parent)
    }
    return generateSequence(parent.firstChild) { it.nextSibling }
      .filter { it !is PsiWhiteSpace && range.intersects(it.textRange) && !it.textRange.isEmpty }
      .toList()
  }

  /**
   * Asks [dialogProvider] for a file name (proposing [proposedName], made unique in [directory]) until it gives one
   * that is free, then creates `<name>.<extension>` from [template]. Null when the user cancels or [cast] rejects it.
   */
  internal suspend fun <F : PsiFile> createFileWithDialog(
    project: Project,
    dialogProvider: DialogProvider,
    proposedName: String?,
    extension: String,
    template: FileTemplate,
    directory: PsiDirectory,
    openFileInEditor: Boolean,
    cast: (PsiFile) -> F?,
  ): SmartPsiElementPointer<F?>? {
    var proposal = proposedName ?: "NewFile"
    while (true) {
      val free = readAction { freeName(directory, proposal, extension) }
      val name = withContext(Dispatchers.EDT) { dialogProvider.askFileName(project, "New File", free) }
        ?.removeSuffix(".$extension") ?: return null
      val created = withContext(Dispatchers.EDT) {
        var file: F? = null
        WriteCommandAction.writeCommandAction(project).withName("New File").run<RuntimeException> {
          if (directory.findFile("$name.$extension") == null) {
            file = CreateFileFromTemplateAction.createFileFromTemplate(name, template, directory, null, openFileInEditor)?.let(cast)
          }
        }
        file
      }
      if (created != null) return SmartPointerManager.getInstance(project).createSmartPsiElementPointer<F?>(created)
      if (readAction { directory.findFile("$name.$extension") } == null) return null
      proposal = name
    }
  }

  private fun freeName(directory: PsiDirectory, name: String, extension: String): String =
    generateSequence(1) { it + 1 }.map { if (it == 1) name else "$name$it" }.first { directory.findFile("$it.$extension") == null }

  /** [templateText]'s package declaration (when it names a package), a blank line, then [textToAdd]. */
  internal fun replaceAfterPackage(templateText: String, textToAdd: String): String {
    val packageLine = templateText.lineSequence().map { it.trim() }
      .firstOrNull { it.startsWith("package ") && it.removePrefix("package ").trim().trimEnd(';').isNotBlank() }
    val code = textToAdd.trim('\n') + "\n"
    return if (packageLine == null) code else "$packageLine\n\n$code"
  }

  /**
   * Adds the import lines [imports] after [anchor] (the import list or package statement; the file start without
   * one). The insertion offset moves down by the added text when it was below it; [added] finds the new elements.
   */
  internal fun insertImports(
    file: PsiFile,
    offset: Int,
    anchor: PsiElement?,
    imports: List<String>,
    added: (Set<String>) -> List<PsiElement>,
  ): InsertElementResult? {
    val documents = PsiDocumentManager.getInstance(file.project)
    val document = documents.getDocument(file) ?: return null
    documents.doPostponedOperationsAndUnblockDocument(document)
    if (imports.isEmpty()) return InsertElementResult(offset, emptyList())
    val at = anchor?.textRange?.endOffset ?: 0
    val text = when {
      anchor == null -> imports.joinToString("\n", postfix = "\n\n")
      anchor.text.trimStart().startsWith("package") -> imports.joinToString("\n", prefix = "\n\n")
      else -> imports.joinToString("\n", prefix = "\n")
    }
    document.replaceString(at, at, text)
    documents.commitDocument(document)
    val keys = imports.map { it.removePrefix("import ").trim() }.toSet() + imports.toSet()
    return InsertElementResult(if (offset >= at) offset + text.length else offset, added(keys))
  }

  /**
   * Inserts [code] at [offset] of [file] on lines of its own, indents it with [formatter] and returns the offset
   * after it with the outermost elements it became.
   */
  internal fun insertCode(file: PsiFile, offset: Int, code: String, formatter: CodeFormatter): InsertElementResult? {
    val documents = PsiDocumentManager.getInstance(file.project)
    val document = documents.getDocument(file) ?: return null
    documents.doPostponedOperationsAndUnblockDocument(document)
    val chars = document.charsSequence
    val at = offset.coerceIn(0, chars.length)
    val line = document.getLineNumber(at)
    val prefix = if (chars.subSequence(document.getLineStartOffset(line), at).isBlank()) "" else "\n"
    val suffix = if (chars.subSequence(at, document.getLineEndOffset(line)).isBlank()) "" else "\n"
    val text = code.trim('\n')
    document.replaceString(at, at, prefix + text + suffix)
    documents.commitDocument(document)
    val tail = document.textLength - (at + prefix.length + text.length)
    val startLine = document.getLineNumber(at + prefix.length)
    formatter.formatRange(FileRange(file, TextRange(at + prefix.length, at + prefix.length + text.length)))
    documents.doPostponedOperationsAndUnblockDocument(document)
    documents.commitDocument(document)
    val end = document.textLength - tail
    val lineStart = document.getLineStartOffset(startLine)
    val start = (lineStart until end).firstOrNull { !document.charsSequence[it].isWhitespace() } ?: return InsertElementResult(end, emptyList())
    return InsertElementResult(end, elementsInRange(file, TextRange(start, end)))
  }
}
