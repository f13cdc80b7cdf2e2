package com.android.studio.ml.bot

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.jps.model.java.JavaSourceRootType

/** The editor selected in the project's editor area, if any. */
fun getFileEditor(project: Project): FileEditor? = FileEditorManager.getInstance(project).selectedEditor

@JvmName("fileEditorOf")
fun Project.getFileEditor(): FileEditor? = getFileEditor(this)

/** The text editor selected in the project's editor area, if any. */
fun getTextEditor(project: Project): Editor? = FileEditorManager.getInstance(project).selectedTextEditor

@JvmName("textEditorOf")
fun Project.getTextEditor(): Editor? = getTextEditor(this)

fun getPsiFile(file: VirtualFile, project: Project): PsiFile? =
  ReadAction.compute<PsiFile?, Throwable> { if (file.isValid) PsiManager.getInstance(project).findFile(file) else null }

@JvmName("psiFileOf")
fun VirtualFile.getPsiFile(project: Project): PsiFile? = getPsiFile(this, project)

fun getPsiDirectory(file: VirtualFile, project: Project): PsiDirectory? =
  ReadAction.compute<PsiDirectory?, Throwable> { if (file.isValid) PsiManager.getInstance(project).findDirectory(file) else null }

/** The file of the selected editor. */
fun getCurrentEditorPsiFile(project: Project): PsiFile? =
  getFileEditor(project)?.file?.let { getPsiFile(it, project) }

/**
 * The module of [psiFile] (by default the selected editor's file) when it passes [predicate], else
 * the only module of the project that does.
 */
fun getCurrentModule(
  project: Project,
  psiFile: PsiFile? = getCurrentEditorPsiFile(project),
  predicate: (Module) -> Boolean = { true },
): Module? {
  val module = psiFile?.virtualFile?.let { ProjectFileIndex.getInstance(project).getModuleForFile(it) }
  if (module != null && predicate(module)) return module
  return ModuleManager.getInstance(project).modules.filter(predicate).singleOrNull()
}

/** Accepts modules with a source root of one of [rootTypes]. */
fun getModuleFilter(rootTypes: List<JavaSourceRootType>): (Module) -> Boolean = { module ->
  rootTypes.any { ModuleRootManager.getInstance(module).getSourceRoots(it).isNotEmpty() }
}
