// Stand-in for the Android plug-in's module system (host, not served): answers from the module's build files.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module

/** What the build says about one module. */
class AndroidModuleSystem(private val module: Module) {
  /** The namespace from the build script (`namespace = "..."`), else the main manifest's `package`. */
  val packageName: String?
    get() = NAMESPACE.find(module.buildScriptText())?.groupValues?.get(1) ?: module.manifestPackage()

  /** `android.useAndroidX` from gradle.properties, else whether the build script uses AndroidX artifacts. */
  val useAndroidX: Boolean
    get() = module.gradleProperty("android.useAndroidX")?.toBoolean() ?: module.buildScriptText().contains("androidx.")

  /** Whether the build enables Compose (build feature, Compose compiler plug-in or Compose artifacts). */
  val usesCompose: Boolean
    get() = COMPOSE.containsMatchIn(module.buildScriptText())

  private companion object {
    val NAMESPACE = Regex("""\bnamespace\s*=?\s*["']([\w.]+)["']""")
    val COMPOSE = Regex("""\bcompose\s*=?\s*true\b|androidx\.compose|plugin\.compose|compose\.compiler""")
  }
}
