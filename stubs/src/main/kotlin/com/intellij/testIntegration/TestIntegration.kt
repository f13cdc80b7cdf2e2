// Stand-in for the IntelliJ Platform's test navigation (host, not served): tests are told apart by test source roots and the
// `<Class>Test` naming convention.
package com.intellij.testIntegration

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.jps.model.java.JavaSourceRootType

object TestFinderHelper {
  private val SUFFIXES = listOf("Test", "Tests")

  private fun baseName(element: PsiElement): String? = element.containingFile?.virtualFile?.nameWithoutExtension

  @JvmStatic fun isTest(element: PsiElement): Boolean {
    val file = element.containingFile?.virtualFile ?: return false
    val module = ModuleUtilCore.findModuleForPsiElement(element)
    val inTestRoot = module != null &&
      ModuleRootManager.getInstance(module).getSourceRoots(JavaSourceRootType.TEST_SOURCE).any { VfsUtilCore.isAncestor(it, file, false) }
    return inTestRoot || SUFFIXES.any { file.nameWithoutExtension.endsWith(it) }
  }

  /** The files named `<Name>Test` or `<Name>Tests` in the project's content roots. */
  @JvmStatic fun findTestsForClass(element: PsiElement): Collection<PsiElement>? = findFiles(element) { name ->
    SUFFIXES.map { name + it }
  }

  /** The classes a test file tests: files named like the test without its suffix. */
  @JvmStatic fun findClassesForTest(element: PsiElement): Collection<PsiElement>? = findFiles(element) { name ->
    SUFFIXES.filter { name.endsWith(it) }.map { name.removeSuffix(it) }
  }

  private fun findFiles(element: PsiElement, names: (String) -> List<String>): Collection<PsiElement>? {
    val wanted = names(baseName(element) ?: return null).toSet()
    val project = element.project
    val found = ArrayList<VirtualFile>()
    for (module in ModuleManager.getInstance(project).modules) {
      for (root in ModuleRootManager.getInstance(module).contentRoots) {
        VfsUtilCore.iterateChildrenRecursively(root, null) { f -> if (!f.isDirectory && f.nameWithoutExtension in wanted) found += f; true }
      }
    }
    return found.distinct().mapNotNull { PsiManager.getInstance(project).findFile(it) }
  }
}

object GotoTestOrCodeHandler {
  /** The element at the caret, or the file. */
  @JvmStatic fun getSelectedElement(editor: Editor, file: PsiFile): PsiElement = file.findElementAt(editor.caretModel.offset) ?: file
}

/** Opens the test of the code at the caret, or the code of the test. */
class GotoTestOrCodeAction : AnAction("Test") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
    val element = GotoTestOrCodeHandler.getSelectedElement(editor, file)
    val targets = if (TestFinderHelper.isTest(element)) TestFinderHelper.findClassesForTest(element) else TestFinderHelper.findTestsForClass(element)
    val target = targets?.firstOrNull()?.containingFile?.virtualFile ?: return
    OpenFileDescriptor(project, target).navigate(true)
  }
}
