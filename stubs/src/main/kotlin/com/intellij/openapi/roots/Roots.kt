// Stand-in for the IntelliJ Platform's project roots (host, not served): ModuleRootManager, ProjectFileIndex, GeneratedSourcesFilter.
package com.intellij.openapi.roots

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.jps.model.java.JavaSourceRootType

/** The content and source roots of one module. */
class ModuleRootManager private constructor(val module: Module) {
  private val content = CopyOnWriteArrayList<VirtualFile>()
  private val sources = CopyOnWriteArrayList<Pair<VirtualFile, JavaSourceRootType>>()

  val contentRoots: Array<VirtualFile> get() = content.toTypedArray()
  val sourceRoots: Array<VirtualFile> get() = sources.map { it.first }.toTypedArray()

  fun getSourceRoots(type: JavaSourceRootType): List<VirtualFile> = sources.filter { it.second == type }.map { it.first }
  fun getSourceRoots(includingTests: Boolean): Array<VirtualFile> =
    sources.filter { includingTests || !it.second.isForTests }.map { it.first }.toTypedArray()

  /**
   * Roots come only from these two adders, which the platform's ModuleRootManager does not have;
   * there the roots come from the module's model.
   */
  fun addContentRoot(root: VirtualFile) { content.addIfAbsent(root) }
  fun addSourceRoot(root: VirtualFile, type: JavaSourceRootType) { sources.addIfAbsent(root to type) }

  companion object {
    private val KEY = Key.create<ModuleRootManager>("ModuleRootManager")
    @JvmStatic fun getInstance(module: Module): ModuleRootManager =
      module.getUserData(KEY) ?: (module as UserDataHolderEx).putUserDataIfAbsent(KEY, ModuleRootManager(module))
  }
}

/** Answers which module and content root a file of the project belongs to. */
class ProjectFileIndex private constructor(private val project: Project) {
  private fun rootsOf(file: VirtualFile): Sequence<Pair<Module, VirtualFile>> =
    ModuleManager.getInstance(project).modules.asSequence()
      .flatMap { m -> ModuleRootManager.getInstance(m).contentRoots.map { m to it } }
      .filter { VfsUtilCore.isAncestor(it.second, file, false) }

  /** The innermost content root holding [file]. */
  fun getContentRootForFile(file: VirtualFile): VirtualFile? = getContentRootForFile(file, true)
  /**
   * honorExclusion is ignored and no folder is ever excluded, so an excluded file still gets its
   * content root here. The platform instead gives null for excluded files when honorExclusion is
   * true.
   */
  fun getContentRootForFile(file: VirtualFile, honorExclusion: Boolean): VirtualFile? =
    rootsOf(file).maxByOrNull { it.second.path.length }?.second

  fun getModuleForFile(file: VirtualFile): Module? = rootsOf(file).maxByOrNull { it.second.path.length }?.first
  fun isInContent(file: VirtualFile) = getContentRootForFile(file) != null

  companion object {
    private val KEY = Key.create<ProjectFileIndex>("ProjectFileIndex")
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, ProjectFileIndex(project))
  }
}

/** A filter telling generated sources apart; filters are extensions. */
abstract class GeneratedSourcesFilter {
  abstract fun isGeneratedSource(file: VirtualFile, project: Project): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<GeneratedSourcesFilter>("com.intellij.generatedSourcesFilter")

    @JvmStatic fun isGeneratedSourceByAnyFilter(file: VirtualFile, project: Project): Boolean =
      ApplicationManager.getApplication() != null && EP_NAME.extensionsIfPointIsRegistered.any { it.isGeneratedSource(file, project) }
  }
}
