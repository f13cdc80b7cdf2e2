// Stand-in for the IntelliJ Platform's module model (host, not served): ModuleManager, ModuleUtilCore and a plain folder module.
package com.intellij.openapi.module

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.CopyOnWriteArrayList

/** The modules of one project; the host adds them with [newModule]. */
class ModuleManager private constructor(private val project: Project) {
  private val list = CopyOnWriteArrayList<Module>()

  val modules: Array<Module> get() = list.toTypedArray()

  fun findModuleByName(name: String): Module? = list.firstOrNull { it.name == name }

  /** Makes a module named [name] whose content root is [contentRoot]. */
  fun newModule(name: String, contentRoot: VirtualFile): Module =
    FolderModule(project, name).also {
      ModuleRootManager.getInstance(it).addContentRoot(contentRoot)
      list += it
    }

  /**
   * This only drops the module from the list, so no listeners are told and nothing is disposed,
   * unlike the platform's disposeModule, which disposes the module and removes it from the
   * project.
   */
  fun disposeModule(module: Module) { list.remove(module) }

  companion object {
    private val KEY = Key.create<ModuleManager>("ModuleManager")
    @JvmStatic fun getInstance(project: Project): ModuleManager =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, ModuleManager(project))
  }
}

/** A module made of content roots; services are the project's, user data its own. */
private class FolderModule(private val project: Project, private val name: String) : UserDataHolderBase(), Module, ComponentManager by project {
  override fun <T> getUserData(key: Key<T>): T? = super<UserDataHolderBase>.getUserData(key)
  override fun <T> putUserData(key: Key<T>, value: T?) = super<UserDataHolderBase>.putUserData(key, value)
  private val scope: GlobalSearchScope = object : GlobalSearchScope(project) {
    override fun contains(file: VirtualFile) =
      ModuleRootManager.getInstance(this@FolderModule).contentRoots.any { VfsUtilCore.isAncestor(it, file, false) }
    override fun isSearchInModuleContent(aModule: Module) = aModule == this@FolderModule
    override fun isSearchInLibraries() = false
  }
  override fun getProject() = project
  override fun getName() = name
  override fun getModuleScope() = scope
  /**
   * Every scope here is the same content-root scope, so libraries, dependencies, dependents and
   * tests add nothing, unlike the platform, where these scopes are wider than the module scope.
   */
  override fun getModuleWithLibrariesScope() = scope
  override fun getModuleWithDependenciesScope() = scope
  override fun getModuleWithDependenciesAndLibrariesScope(includeTests: Boolean) = scope
  override fun getModuleWithDependentsScope() = scope
  override fun getModuleTestsWithDependentsScope() = scope
  override fun getModuleRuntimeScope(includeTests: Boolean) = scope
  override fun toString() = "Module: '$name'"
}

object ModuleUtilCore {
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ProjectFileIndex.getInstance(project).getModuleForFile(file)

  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = element.containingFile?.let { it.virtualFile ?: it.originalFile.virtualFile } ?: return null
    return findModuleForFile(file, element.project)
  }
}
