// Stand-in helpers for the Android project-system stand-ins: reading a module's build files from its folder.
package com.android.tools.idea.projectsystem

import com.android.utils.XmlUtils
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile

/** The file's text. */
internal fun VirtualFile.loadText(): String = String(contentsToByteArray(), charset)

/** The module's folder: its first content root. */
internal fun Module.moduleDir(): VirtualFile? = ModuleRootManager.getInstance(this).contentRoots.firstOrNull()

/** The text of the module's Gradle build script, or "" without one. */
internal fun Module.buildScriptText(): String {
  val dir = moduleDir() ?: return ""
  val script = dir.findChild("build.gradle.kts") ?: dir.findChild("build.gradle") ?: return ""
  return script.loadText()
}

/** The main manifest, `src/main/AndroidManifest.xml` (or `AndroidManifest.xml` in the module folder). */
internal fun Module.mainManifest(): VirtualFile? {
  val dir = moduleDir() ?: return null
  return dir.findFileByRelativePath("src/main/AndroidManifest.xml") ?: dir.findChild("AndroidManifest.xml")
}

/** The `package` attribute of the main manifest. */
internal fun Module.manifestPackage(): String? {
  val manifest = mainManifest() ?: return null
  val document = XmlUtils.parseDocumentSilently(manifest.loadText(), true) ?: return null
  return document.documentElement?.getAttribute("package")?.takeIf { it.isNotEmpty() }
}

/** A property from the nearest `gradle.properties`, looking from the module folder up to the project folder. */
internal fun Module.gradleProperty(name: String): String? {
  val top = project.basePath
  var dir = moduleDir()
  while (dir != null) {
    dir.findChild("gradle.properties")?.let { file ->
      file.loadText().lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith(name) && it.substring(name.length).trimStart().startsWith("=") }
        ?.let { return it.substringAfter('=').trim() }
    }
    if (dir.path == top) break
    dir = dir.parent
  }
  return null
}
