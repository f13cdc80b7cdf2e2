package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.refactoring.rename.RenameProcessor

/** Puts the code of a chat code block into the project: into a new file or at an offset of a file. */
interface CodeInsertionProcessor {
  val language: MimeType

  /** Creates a file for [block] (asking for a name when the block gives none); null when nothing was created. */
  suspend fun insertCodeBlockIntoNewFile(
    block: CodeChunk,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction,
  ): InsertResult<out PsiFile>?

  /** Inserts the fragments of [block] into [file] at [offset] (imports go to the import list). */
  suspend fun insertCodeBlockAtOffset(
    block: CodeChunk,
    file: PsiFile,
    offset: Int,
    project: Project,
    parentAction: ChunkAction,
  ): InsertResult<PsiElement>?

  /** The elements an insertion added; a pointer is null where the element could not be kept. */
  class InsertResult<T : PsiElement>(val elementsAdded: List<SmartPsiElementPointer<out T?>?>)

  companion object {
    private val processors: List<CodeInsertionProcessor> by lazy { listOf(KotlinCodeInsertionProcessor(), JavaCodeInsertionProcessor()) }

    /** The processor for [language] (parameters such as a role are ignored), or null. */
    fun getInstance(language: MimeType): CodeInsertionProcessor? = processors.firstOrNull { it.language == language.base() }
  }
}

/** What inserting one element gave: the offset after it and the elements now in the file. */
data class InsertElementResult(val elementEndOffset: Int, val partialElements: List<PsiElement>)

/**
 * Runs [processor] (the rename of the new file's class to the file's name) as one undoable command named after
 * [parentAction], then shows the file. Called on the EDT.
 */
fun populateNewFileAction(
  project: Project,
  parentAction: ChunkAction,
  processor: RenameProcessor,
  pointer: SmartPsiElementPointer<out PsiFile?>?,
) {
  WriteCommandAction.writeCommandAction(project).withName(parentAction.templateText).run<RuntimeException> { processor.run() }
  val file = pointer?.element?.virtualFile ?: return
  if (FileEditorManager.getInstance(project).isFileOpen(file)) FileEditorManager.getInstance(project).openFile(file, true)
}
