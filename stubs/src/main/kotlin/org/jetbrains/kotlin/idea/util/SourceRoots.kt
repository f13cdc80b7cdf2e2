// Stand-in for the Kotlin IDE plug-in's module helpers (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile

/** The module's source roots, production and test. */
fun Module.getSourceRoots(): Collection<VirtualFile> = ModuleRootManager.getInstance(this).sourceRoots.toList()
