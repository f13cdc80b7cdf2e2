// Stand-in for the IntelliJ Platform's code clean-up actions (host, not served): reformatting and removing unused imports.
package com.intellij.codeInsight.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiImportStatementBase
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtImportDirective

/** Removes the imports of [file] whose name is not used elsewhere in its text (star imports stay). */
class OptimizeImportsProcessor(private val project: Project, private val file: PsiFile) : Runnable {
  override fun run() {
    val imports = PsiTreeUtil.collectElements(file) { it is KtImportDirective || it is PsiImportStatementBase }
    val text = StringBuilder(file.text).also { sb ->
      imports.sortedByDescending { it.textRange.startOffset }.forEach { sb.delete(it.textRange.startOffset, it.textRange.endOffset) }
    }.toString()
    val unused = imports.filter { imp ->
      val name = importedName(imp) ?: return@filter false
      !Regex("\\b${Regex.escape(name)}\\b").containsMatchIn(text)
    }
    unused.forEach(PsiElement::delete)
    PsiDocumentManager.getInstance(project).getDocument(file)?.let { PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(it) }
  }

  private fun importedName(imp: PsiElement): String? = when (imp) {
    is KtImportDirective -> if (imp.isAllUnder) null else imp.aliasName ?: imp.importedFqName?.shortName()?.asString()
    is PsiImportStatementBase -> if (imp.isOnDemand) null else imp.importReference?.referenceName
    else -> null
  }
}

/** Reformats the file of the event with the project's code style, its document's last changes committed first. */
class ReformatCodeAction : AnAction("Reformat Code") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    PsiDocumentManager.getInstance(project).commitAllDocuments()
    val file = e.getData(CommonDataKeys.PSI_FILE)
      ?: e.getData(CommonDataKeys.EDITOR)?.let { PsiDocumentManager.getInstance(project).getPsiFile(it.document) } ?: return
    val styleManager = project.getService(CodeStyleManager::class.java) ?: return
    styleManager.reformat(file)
  }
}
