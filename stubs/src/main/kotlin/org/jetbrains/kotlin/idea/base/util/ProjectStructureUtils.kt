// Stand-in for the Kotlin IDE plug-in's project-structure helpers (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager

object ProjectStructureUtils {
  private val BUILD_SCRIPTS = listOf("build.gradle.kts", "build.gradle")

  /** True when one of the module's content roots holds a Gradle build script. */
  @JvmStatic
  fun isGradleModule(module: Module): Boolean =
    ModuleRootManager.getInstance(module).contentRoots.any { root -> BUILD_SCRIPTS.any { root.findChild(it) != null } }
}
