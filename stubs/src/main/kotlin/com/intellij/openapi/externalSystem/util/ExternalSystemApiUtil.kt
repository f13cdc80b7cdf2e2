// Stand-in for the IntelliJ Platform's ExternalSystemApiUtil (host, not served): only the members this plug-in calls.
// A module's build project is taken to be its first content root, and the root build project the project's folder.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager

object ExternalSystemApiUtil {
  /** The folder of the build project [module] comes from. */
  @JvmStatic
  fun getExternalProjectPath(module: Module): String? = ModuleRootManager.getInstance(module).contentRoots.firstOrNull()?.path

  /** The folder of the root build project [module] belongs to. */
  @JvmStatic
  fun getExternalRootProjectPath(module: Module): String? = module.project.basePath
}
