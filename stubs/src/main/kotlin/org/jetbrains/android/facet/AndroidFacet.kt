// Stand-in for the Android plug-in's Android facet (host, not served): a module is Android when its build says so.
package org.jetbrains.android.facet

import com.android.tools.idea.projectsystem.buildScriptText
import com.android.tools.idea.projectsystem.mainManifest
import com.intellij.openapi.module.Module

class AndroidFacet private constructor(val module: Module) {
  companion object {
    private val ANDROID_PLUGIN = Regex("""com\.android\.(application|library|test|dynamic-feature)|plugins\.android\.(application|library)|^\s*android\s*\{""", RegexOption.MULTILINE)

    /** The facet of an Android module (one applying an Android Gradle plug-in or having a main manifest), else null. */
    @JvmStatic
    fun getInstance(module: Module): AndroidFacet? =
      if (module.mainManifest() != null || ANDROID_PLUGIN.containsMatchIn(module.buildScriptText())) AndroidFacet(module) else null
  }
}
