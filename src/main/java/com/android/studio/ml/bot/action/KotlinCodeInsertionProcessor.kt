/*
 * Adapts the JVM code insertion base class to Kotlin files. It names new files after a single
 * class or object in the chunk, creates them from a template through a dialog, and places chunks
 * into an existing KtFile. An import list is merged by import path, and any other element is
 * inserted as text at the offset with KotlinFormatter.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.tools.idea.studiobot.MimeType
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportList
import org.jetbrains.kotlin.psi.KtPsiFactory

/** Inserts Kotlin code blocks; new files come from the internal template "CodeBlockKotlinFile". */
internal class KotlinCodeInsertionProcessor :
  JvmCodeInsertionProcessor<KtFile>(
    MimeType.KOTLIN,
    requireNotNull(CodeBlockParser.getInstance(MimeType.KOTLIN)),
    KotlinFormatter,
    "CodeBlockKotlinFile",
    "kt",
  ) {
  override fun PsiFile.safeCastToFile(): KtFile? = this as? KtFile

  /**
   * Parses the chunk against an empty, unmarked Context.kt; a name comes only when the chunk
   * resolves to one named class or object, so object Foo proposes Foo, and anything else gives
   * null.
   */
  override fun CodeChunk.getNameData(project: Project): NameData? {
    val context = KtPsiFactory(project, markGenerated = false).createFile("Context.kt", "")
    val name = (getSingleClassElement(context) as? KtClassOrObject)?.name ?: return null
    return ClassNameData(name)
  }

  /**
   * The class name, when there is one, is proposed as the file name with the extension "kt".
   */
  override suspend fun showNewFileDialog(
    project: Project,
    nameData: NameData?,
    template: FileTemplate,
    directory: PsiDirectory,
    openFileInEditor: Boolean,
  ): SmartPsiElementPointer<KtFile?>? =
    CodeInsertionUtils.createFileWithDialog(project, dialogProvider, nameData?.elementName, "kt", template, directory, openFileInEditor) {
      // A created file that is not Kotlin turns into null here.
      it as? KtFile
    }

  override fun substituteTemplateText(templateText: String, textToAdd: String): String =
    CodeInsertionUtils.replaceAfterPackage(templateText, textToAdd)

  override fun insertElementAtOffset(
    elementToInsert: PsiElement,
    file: KtFile,
    offset: Int,
    elementAtOffset: PsiElement,
    project: Project,
    parentAction: ChunkAction,
  ): InsertElementResult? {
    // Imports are compared by import path, and directives without a path are dropped: with
    // kotlin.math.max present and a chunk bringing max and min, only "import kotlin.math.min" is
    // inserted.
    if (elementToInsert is KtImportList) {
      val present = file.importDirectives.mapNotNull { it.importPath?.toString() }.toSet()
      val missing = elementToInsert.imports.mapNotNull { it.importPath?.toString() }.filter { it !in present }.distinct()
      // A file without a package line still has a package directive with blank text, so it is
      // skipped as an anchor, and the anchor may be null.
      val anchor = file.importList?.takeIf { it.imports.isNotEmpty() } ?: file.packageDirective?.takeIf { it.text.isNotBlank() }
      return CodeInsertionUtils.insertImports(file, offset, anchor, missing.map { "import $it" }) { added ->
        file.importDirectives.filter { it.importPath?.toString() in added }
      }
    }
    return CodeInsertionUtils.insertCode(file, offset, elementToInsert.text, formatter)
  }

  /**
   * Matches a class or an object whose name equals elementName exactly.
   */
  private class ClassNameData(name: String) : NameData(name) {
    override fun matches(element: PsiElement) = element is KtClassOrObject && element.name == elementName
  }
}
