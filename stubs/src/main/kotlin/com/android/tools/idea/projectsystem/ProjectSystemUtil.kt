// Stand-in for the Android plug-in's project-system entry point (host, not served): only the members this plug-in calls.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module

object ProjectSystemUtil {
  @JvmStatic
  fun getModuleSystem(module: Module): AndroidModuleSystem = AndroidModuleSystem(module)
}
