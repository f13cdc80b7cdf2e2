/*
 * Collects the version strings a project declares for one library by scanning file text with
 * regular expressions, without resolving the build. Module content roots plus the project base
 * give the build scripts, and the base directory gives the version catalog. Every match feeds one
 * insertion-ordered set, which is joined with commas.
 */
package com.android.studio.ml

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile

/** Finds the versions of a library that the Gradle build files of [project] declare. */
class VersionLookup(private val project: Project) {
  /**
   * The versions of [artifact] ("group:name") declared in the modules' build scripts and in the version catalog
   * (`gradle/libs.versions.toml`), comma-separated; null when the project does not use it.
   */
  fun lookupVersions(artifact: String): String? {
    // Input without a colon returns null, and parts after the name are ignored, so "g:n:1.0" is
    // read as group g and name n.
    val (group, name) = artifact.split(':').let { (it.getOrNull(0) ?: return null) to (it.getOrNull(1) ?: return null) }
    // The set drops a version found in several files and keeps first-seen order.
    val versions = linkedSetOf<String>()
    // Matches a quoted literal such as "g:n:1.2.3". Group and name are escaped so their dots match
    // literally.
    val coordinate = Regex("""["']${Regex.escape(group)}:${Regex.escape(name)}:([\w.\-+]+)["']""")
    for (script in buildFiles()) {
      coordinate.findAll(script.text()).forEach { versions += it.groupValues[1] }
    }
    catalog()?.let { toml ->
      val text = toml.text()
      // Takes each inline-table entry `alias = { ... }` and keeps it when it names "group:name" or
      // quotes both group and name.
      val refs = Regex("""(?m)^\s*[\w\-.]+\s*=\s*\{([^}]*)}""").findAll(text).map { it.groupValues[1] }
        .filter { it.contains("\"$group:$name\"") || (it.contains("\"$group\"") && it.contains("\"$name\"")) }
      for (entry in refs) {
        Regex("""\bversion\s*=\s*"([^"]+)"""").find(entry)?.let { versions += it.groupValues[1] }
        // A version.ref is resolved as a `key = "value"` line anywhere in the catalog:
        // `version.ref = "core"` with `core = "1.12.0"` adds 1.12.0.
        Regex("""\bversion\.ref\s*=\s*"([^"]+)"""").find(entry)?.let { ref ->
          Regex("""(?m)^\s*${Regex.escape(ref.groupValues[1])}\s*=\s*"([^"]+)"""").find(text)?.let { versions += it.groupValues[1] }
        }
      }
      coordinate.findAll(text).forEach { versions += it.groupValues[1] }
    }
    // An empty set gives null, not an empty string.
    return versions.takeIf { it.isNotEmpty() }?.joinToString(",")
  }

  /**
   * A root with both scripts uses build.gradle.kts. Roots shared by modules and the base are
   * deduplicated.
   */
  private fun buildFiles(): List<VirtualFile> =
    ModuleManager.getInstance(project).modules.flatMap { ModuleRootManager.getInstance(it).contentRoots.toList() }
      .plus(listOfNotNull(project.baseDir()))
      .distinct()
      .mapNotNull { it.findChild("build.gradle.kts") ?: it.findChild("build.gradle") }
      .distinct()

  private fun catalog(): VirtualFile? = project.baseDir()?.findFileByRelativePath("gradle/libs.versions.toml")

  private fun Project.baseDir(): VirtualFile? =
    basePath?.let { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(it) }

  /**
   * Reads the whole file in its own charset.
   */
  private fun VirtualFile.text(): String = String(contentsToByteArray(), charset)
}
