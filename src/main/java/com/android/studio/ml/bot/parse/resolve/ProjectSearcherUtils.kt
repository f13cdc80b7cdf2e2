package com.android.studio.ml.bot.parse.resolve

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedDeclaration

/** Finds classes, top-level declarations and files of a project by name, in its source folders. */
object ProjectSearcherUtils {
  private val SKIPPED_FOLDERS = setOf("build", "out", "target", "node_modules")

  /**
   * The element named [name]: a class by qualified name, else a declaration by simple name, else
   * (with [includeFiles]) a file by name or by name without extension. [includeLibraries] also
   * searches classes of the project's libraries by qualified name.
   */
  fun findElement(project: Project, name: String, includeFiles: Boolean = true, includeLibraries: Boolean = false): PsiElement? =
    ReadAction.compute<PsiElement?, Throwable> {
      val scope = if (includeLibraries) GlobalSearchScope.allScope(project) else GlobalSearchScope.projectScope(project)
      if (name.contains('.')) {
        runCatching { JavaPsiFacade.getInstance(project).findClass(name, scope) }.getOrNull()?.let { return@compute it }
      }
      findDeclarations(project, name.substringAfterLast('.')).firstOrNull()?.let { return@compute it }
      if (!includeFiles) return@compute null
      sourceFiles(project) { it.name == name || it.nameWithoutExtension == name }.firstOrNull()
        ?.let { PsiManager.getInstance(project).findFile(it) }
    }

  /** Top-level classes and declarations named [simpleName] in the project's Kotlin and Java files. */
  fun findDeclarations(project: Project, simpleName: String): List<PsiElement> =
    ReadAction.compute<List<PsiElement>, Throwable> {
      sourceFiles(project) { it.extension == "kt" || it.extension == "java" }
        .mapNotNull { PsiManager.getInstance(project).findFile(it) }
        .flatMap { file ->
          when (file) {
            is KtFile -> file.declarations.filterIsInstance<KtNamedDeclaration>().filter { it.name == simpleName }
            is PsiClassOwner -> file.classes.filter { it.name == simpleName }
            else -> emptyList()
          }
        }
    }

  private fun sourceFiles(project: Project, accept: (VirtualFile) -> Boolean): List<VirtualFile> {
    val root = project.guessProjectDir() ?: return emptyList()
    val found = mutableListOf<VirtualFile>()
    VfsUtilCore.visitChildrenRecursively(root, object : VirtualFileVisitor<Unit>() {
      override fun visitFile(file: VirtualFile): Boolean {
        if (file.isDirectory) return !file.name.startsWith(".") && file.name !in SKIPPED_FOLDERS
        if (accept(file)) found += file
        return true
      }
    })
    return found
  }
}
