/*
 * Inserts code chunks into JVM-language source, either as a new file built from a file template or
 * at an offset inside an existing file. For a new file, the flow resolves a target folder and
 * derives a name from the chunk. It then creates the file directly or through a dialog, replaces
 * the template text with the chunk and formats it. If the final file name differs from the derived
 * one, it renames the declared element. For offset insertion, each parsed fragment is inserted
 * where the previous one ended, then imports are optimized when they come with other code.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.action.CodeInsertionProcessor.InsertResult
import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.removePackageDeclarations
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAndWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.isAncestor
import com.intellij.refactoring.rename.RenameProcessor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.psiUtil.getPrevSiblingIgnoringWhitespace

/** Base code insertion processor for JVM languages (or other languages that run on a Java VM). */
internal abstract class JvmCodeInsertionProcessor<TFile : PsiFile>(
  override val language: MimeType,
  protected val parser: CodeBlockParser,
  protected val formatter: CodeFormatter,
  private val fileTemplateName: String,
  private val fileExtension: String,
) : CodeInsertionProcessor {
  init {
    // Construction fails when the parser cannot handle this language, since every fragment is
    // later parsed with this parser.
    check(language in parser.languages) { "Parser $parser cannot handle $language" }
  }

  /**
   * Evaluated on every access, so a provider that shows no dialogs is picked whenever the
   * application runs in unit test mode.
   */
  protected val dialogProvider: DialogProvider
    get() =
      if (ApplicationManager.getApplication().isUnitTestMode) {
        NoDialogsDialogProvider
      } else {
        DefaultDialogProvider
      }

  override suspend fun insertCodeBlockIntoNewFile(
    block: CodeChunk,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction,
  ): InsertResult<TFile>? {
    // A null folder ends the insertion with a null result before any file is created.
    val targetDirectory =
      CodeInsertionUtils.writeAction(project, parentAction) { getTargetFolder(project, block) }
        ?: return null

    // The user is only prompted for a file name if none can be taken from the code block or
    // a file with that name already exists in the target directory
    val fileTemplate = FileTemplateManager.getInstance(project).getInternalTemplate(fileTemplateName)

    val (nameData, directElementPointer) =
      constrainedReadAndWriteAction(ReadConstraint.inSmartMode(project)) {
        val fileNameData = block.getNameData(project)
        // Direct creation is skipped when no name can be derived or a file with that name already
        // exists. The pair then carries a null pointer, which makes the dialog below appear.
        if (
          fileNameData == null ||
            targetDirectory.findFile("${fileNameData.elementName}.${fileExtension}") != null
        ) {
          return@constrainedReadAndWriteAction value(fileNameData to null)
        }

        // The write runs inside the constrained action, so the file is only created while the
        // smart-mode read constraint holds.
        writeAction {
          val createdFile =
            CreateFileFromTemplateAction.createFileFromTemplate(
              fileNameData.elementName,
              fileTemplate,
              targetDirectory,
              null,
              openFileInEditor,
            )

          // A created file that is not of this processor's type gives a null pointer, which also
          // falls back to the dialog.
          val newFile = createdFile?.safeCastToFile()
          fileNameData to newFile?.let { CodeInsertionUtils.createSmartPointer(it) }
        }
      }

    // The dialog returns null when cancelled, and then nothing is inserted.
    val elementToPopulate =
      directElementPointer
        ?: showNewFileDialog(project, nameData, fileTemplate, targetDirectory, openFileInEditor)
        ?: return null

    populateNewFile(elementToPopulate, block, nameData, project, parentAction)

    return InsertResult(elementsAdded = listOf(elementToPopulate))
  }

  private suspend fun populateNewFile(
    elementPointer: SmartPsiElementPointer<out TFile?>?,
    block: CodeChunk,
    nameData: NameData?,
    project: Project,
    parentAction: ChunkAction,
  ) {
    // Yields the file's base name, or null, which stops population, when the pointer no longer
    // resolves or has no virtual file.
    val elementName =
      CodeInsertionUtils.writeAction(project, parentAction) {
        val file = elementPointer?.element ?: return@writeAction null
        val virtualFile = file.virtualFile ?: return@writeAction null

        // For example, "Foo.kt" with extension "kt" gives "Foo".
        val nameWithoutExtension =
          virtualFile.name.removeSuffix(".${fileExtension}")

        // Reloads the document from disk so it matches the file before the file text is replaced
        // through the VFS below.
        virtualFile.findDocument()?.let {
          FileDocumentManager.getInstance().reloadFromDisk(it, project)
        }

        // The template's generated text is merged with the chunk, minus its package declarations,
        // by the subclass's substitution rule.
        VfsUtil.saveText(
          virtualFile,
          substituteTemplateText(
            virtualFile.readText(),
            block.text.removePackageDeclarations(),
          ),
        )

        // The lambda resolves the pointer again because saving new text can replace the file's
        // PSI.
        formatter.commitAndFormatElementIfNeeded { elementPointer?.element }

        nameWithoutExtension
      }
        ?: return

    // Update the class name in the source code if necessary (e.g. if the user changed the
    // file name in the dialog)
    if (nameData != null && nameData.elementName != elementName) {
      // For example, if the chunk declares Foo but the user named the file Bar, the first
      // top-level child matching the name data becomes the rename target with new name Bar. If no
      // child matches, nothing is renamed.
      val processor = smartReadAction(project) {
        val fileElement = elementPointer?.element ?: return@smartReadAction null
        val element = fileElement.children.firstOrNull { nameData.matches(it) } ?: return@smartReadAction null
        RenameProcessor(project, element, elementName, true, true)
      } ?: return

      // The rename is run on the UI thread.
      withContext(Dispatchers.EDT) {
        populateNewFileAction(project, parentAction, processor, elementPointer)
      }
    }
  }

  /** Returns this file as the appropriate subclass of [PsiFile] if it is a valid JVM file. */
  protected abstract fun PsiFile.safeCastToFile(): TFile?

  protected fun CodeChunk.getSingleClassElement(fakeContext: PsiFile): PsiElement? {
    // Null when the chunk has no class fragment or more than one.
    val classBlock = fragments.singleOrNull { it.type == CodeFragmentType.CLASS } ?: return null
    return parser.getPsiForFragment(classBlock, fakeContext)
  }

  @RequiresReadLock
  protected abstract fun CodeChunk.getNameData(project: Project): NameData?

  protected abstract suspend fun showNewFileDialog(
    project: Project,
    nameData: NameData?,
    template: FileTemplate,
    directory: PsiDirectory,
    openFileInEditor: Boolean,
  ): SmartPsiElementPointer<TFile?>?

  protected abstract fun substituteTemplateText(templateText: String, textToAdd: String): String

  /**
   * elementName is the name taken from the chunk; matches picks the declaration that must follow a
   * changed file name.
   */
  protected abstract class NameData(val elementName: String) {
    abstract fun matches(element: PsiElement): Boolean
  }

  override suspend fun insertCodeBlockAtOffset(
    block: CodeChunk,
    file: PsiFile,
    offset: Int,
    project: Project,
    parentAction: ChunkAction,
  ): InsertResult<PsiElement>? {
    // Files that are not of this processor's type are left untouched and give a null result.
    val castFile = file.safeCastToFile() ?: return null

    // Waits for smart mode, gives null when the file has no document, and drops fragments the
    // parser cannot turn into PSI.
    val psiElements = smartReadAction(project) {
      val doc = PsiDocumentManager.getInstance(project).getDocument(file) ?: return@smartReadAction null
      block.fragments.mapNotNull { parser.getPsiForFragment(it, file) }
    } ?: return null

    val directElementPointers = insertElementsAtOffset(psiElements, castFile, offset, project, parentAction)

    // Fix the import layout only if we have imports, and some other elements.
    if (block.fragments.any { it.type == CodeFragmentType.IMPORTS } &&
      block.fragments.any { it.type != CodeFragmentType.IMPORTS }) {
      // Runs only when the chunk mixes import fragments with other fragments.
      CodeInsertionUtils.writeAction(project, parentAction) { OptimizeImportsProcessor(project, file).run() }
    }

    // Pointers whose elements were invalidated by later edits or the import optimization are
    // dropped.
    return readAction {
      // Some elements may no longer be valid after the insertion
      val validElements = directElementPointers.filter { it.element != null }
      InsertResult(elementsAdded = validElements)
    }
  }

  private suspend fun insertElementsAtOffset(elementsToInsert: List<PsiElement>, file: TFile, offset: Int, project: Project, parentAction: ChunkAction) =
    CodeInsertionUtils.writeAction(project, parentAction) {
        // Advances past each inserted element, so fragments land in their original order.
        var currentOffset = offset
        val directElements = mutableListOf<SmartPsiElementPointer<PsiElement>>()

        for (element in elementsToInsert) {
          // The element start offset points at the end of the source code in the previously
          // inserted fragment
          val startElement = file.findElementAt(currentOffset)?.getPrevSiblingIgnoringWhitespace(true) ?: file
          // A null result skips the element without moving the offset, so the next one is inserted
          // at the same place.
          val (elementEndOffset, partialElements) =
            insertElementAtOffset(element, file, currentOffset, startElement, project, parentAction) ?: continue

          currentOffset = elementEndOffset

          for (partialElement in partialElements) {
            // A piece that is already contained in, or equal to, a recorded element is skipped.
            // The result therefore lists only outermost inserted elements.
            val overlaps = directElements.any {
              it.element?.isAncestor(partialElement, strict = false) == true
            }

            if (!overlaps) {
              directElements += CodeInsertionUtils.createSmartPointer(partialElement)
            }
          }
        }
        // The commit brings the PSI in line with the document before the pointers are handed back.
        CodeInsertionUtils.commitAndUnblockDocument(file)
        directElements
      }

  /**
   * Returns the offset after the inserted code and the elements that were added. Null means the
   * element was not inserted.
   */
  @RequiresWriteLock
  protected abstract fun insertElementAtOffset(elementToInsert: PsiElement, file: TFile, offset: Int, elementAtOffset: PsiElement, project: Project, parentAction: ChunkAction): InsertElementResult?
}
