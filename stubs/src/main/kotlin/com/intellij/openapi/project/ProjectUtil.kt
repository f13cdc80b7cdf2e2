// Stand-in for the IntelliJ Platform's ProjectUtil (host, not served): only the members this plug-in calls.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

object ProjectUtil {
  /** The project's base folder, when the project has one on the local file system. */
  @JvmStatic
  fun guessProjectDir(project: Project): VirtualFile? =
    project.basePath?.let { VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.FILE_PROTOCOL).findFileByPath(it) }

  /** The module's first content root, else the project's folder. */
  @JvmStatic
  fun guessModuleDir(module: Module): VirtualFile? =
    ModuleRootManager.getInstance(module).contentRoots.firstOrNull() ?: guessProjectDir(module.project)
}
