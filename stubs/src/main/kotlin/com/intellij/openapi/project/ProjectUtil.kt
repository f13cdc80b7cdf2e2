// Stand-in for the IntelliJ Platform's ProjectUtil (host, not served): only the members this plug-in calls.
@file:JvmName("ProjectUtil")

package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

/** The project's base folder, when the project has one on the local file system. */
fun Project.guessProjectDir(): VirtualFile? =
  basePath?.let { VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.FILE_PROTOCOL).findFileByPath(it) }

/** The module's first content root, else the project's folder. */
fun Module.guessModuleDir(): VirtualFile? =
  ModuleRootManager.getInstance(this).contentRoots.firstOrNull() ?: project.guessProjectDir()
