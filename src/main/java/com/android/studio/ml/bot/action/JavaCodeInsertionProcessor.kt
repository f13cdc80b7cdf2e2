/*
 * Adapts the JVM code insertion base class to Java files. It names new files after a single class
 * in the chunk, creates them from a template through a dialog, and places chunks into an existing
 * PsiJavaFile. An import list is merged into the file's imports, and any other element is inserted
 * as text at the offset with JavaFormatter.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.tools.idea.studiobot.MimeType
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiImportList
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.SmartPsiElementPointer

/** Inserts Java code blocks; new files come from the internal template "CodeBlockJavaFile". */
internal class JavaCodeInsertionProcessor :
  JvmCodeInsertionProcessor<PsiJavaFile>(
    MimeType.JAVA,
    requireNotNull(CodeBlockParser.getInstance(MimeType.JAVA)),
    JavaFormatter,
    "CodeBlockJavaFile",
    "java",
  ) {
  /**
   * Yields null for any other kind of file instead of throwing.
   */
  override fun PsiFile.safeCastToFile(): PsiJavaFile? = this as? PsiJavaFile

  /**
   * Parses the chunk against an empty Java file named Context.java; a name comes only when the
   * chunk resolves to one PsiClass that has a name, so a class Foo proposes Foo, and anything else
   * gives null.
   */
  override fun CodeChunk.getNameData(project: Project): NameData? {
    val context = PsiFileFactory.getInstance(project).createFileFromText("Context.java", JavaLanguage.INSTANCE, "")
    val name = (getSingleClassElement(context) as? PsiClass)?.name ?: return null
    return ClassNameData(name)
  }

  /**
   * The class name, when there is one, is proposed as the file name with the extension "java".
   */
  override suspend fun showNewFileDialog(
    project: Project,
    nameData: NameData?,
    template: FileTemplate,
    directory: PsiDirectory,
    openFileInEditor: Boolean,
  ): SmartPsiElementPointer<PsiJavaFile?>? =
    CodeInsertionUtils.createFileWithDialog(project, dialogProvider, nameData?.elementName, "java", template, directory, openFileInEditor) {
      // A created file that is not Java turns into null here.
      it as? PsiJavaFile
    }

  override fun substituteTemplateText(templateText: String, textToAdd: String): String =
    CodeInsertionUtils.replaceAfterPackage(templateText, textToAdd)

  override fun insertElementAtOffset(
    elementToInsert: PsiElement,
    file: PsiJavaFile,
    offset: Int,
    elementAtOffset: PsiElement,
    project: Project,
    parentAction: ChunkAction,
  ): InsertElementResult? {
    // Imports are compared by their trimmed text: with "import java.util.List;" present and a
    // chunk bringing List and Map, only "import java.util.Map;" is missing, and distinct drops
    // repeats within the chunk.
    if (elementToInsert is PsiImportList) {
      val present = file.importList?.allImportStatements?.map { it.text.trim() }.orEmpty().toSet()
      val missing = elementToInsert.allImportStatements.map { it.text.trim() }.filter { it !in present }.distinct()
      // The import list is the anchor only when it holds statements; otherwise the package
      // statement is used, which may be null in the default package.
      val anchor = file.importList?.takeIf { it.allImportStatements.isNotEmpty() } ?: file.packageStatement
      // The lambda maps the added texts back to the file's import statements with the same trimmed
      // text.
      return CodeInsertionUtils.insertImports(file, offset, anchor, missing) { added ->
        file.importList?.allImportStatements?.filter { it.text.trim() in added }.orEmpty()
      }
    }
    return CodeInsertionUtils.insertCode(file, offset, elementToInsert.text, formatter)
  }

  /**
   * Matches only a PsiClass whose name equals elementName exactly, with case counted.
   */
  private class ClassNameData(name: String) : NameData(name) {
    override fun matches(element: PsiElement) = element is PsiClass && element.name == elementName
  }
}
