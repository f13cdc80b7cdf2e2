// Stand-in for the Kotlin IDE plug-in's Gradle helpers (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.gradleCodeInsightCommon

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

object KotlinGradleCodeInsightUtils {
  /** The module's Gradle build script (Kotlin or Groovy) in its first content root that has one. */
  @JvmStatic
  fun getBuildScriptPsiFile(module: Module): PsiFile? {
    val script = ModuleRootManager.getInstance(module).contentRoots.firstNotNullOfOrNull {
      it.findChild("build.gradle.kts") ?: it.findChild("build.gradle")
    } ?: return null
    return PsiManager.getInstance(module.project).findFile(script)
  }
}
