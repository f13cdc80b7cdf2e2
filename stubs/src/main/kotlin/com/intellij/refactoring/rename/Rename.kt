// Stand-in for the IntelliJ Platform's rename refactoring (host, not served): renames an element and the references to it in its file.
package com.intellij.refactoring.rename

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiTreeUtil
import javax.swing.JOptionPane

open class RenameProcessor(
  val project: Project,
  val element: PsiElement,
  val newName: String,
  val isSearchInComments: Boolean,
  val isSearchTextOccurrences: Boolean,
) : Runnable {
  /** Renames [element]; references in its own file are found by resolving every reference there. */
  override fun run() {
    val references = element.containingFile?.let { file ->
      PsiTreeUtil.collectElements(file) { it.reference != null }.mapNotNull { it.reference }.filter { it.isReferenceTo(element) }
    }.orEmpty()
    ApplicationManager.getApplication().runWriteAction {
      references.forEach { it.handleElementRename(newName) }
      (element as? PsiNamedElement)?.setName(newName)
    }
  }
}

object PsiElementRenameHandler {
  /** Renames [element] to [newName], asking the user for a name when none is given. */
  @JvmStatic fun rename(element: PsiElement, project: Project, nameSuggestionContext: PsiElement?, editor: Editor?, newName: String?) {
    val name = newName ?: JOptionPane.showInputDialog(editor?.component, "Rename to:", (element as? PsiNamedElement)?.name) ?: return
    if (name.isBlank()) return
    RenameProcessor(project, element, name, false, false).run()
  }
}
