/*
 * Edits a module's Gradle build script to add dependency declarations. It takes the first build
 * script found in the module's content roots and drops the dependencies that are already declared.
 * It then inserts one line per missing dependency into the top-level dependencies block, or
 * appends a new block when there is none. Kotlin scripts get call syntax and Groovy scripts get
 * the quoted form. getCompatibleDependencies only filters by AndroidX use and does not touch the
 * script.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager

/** Adds Gradle dependencies to a module's build script (`build.gradle.kts` or `build.gradle`). */
object AndroidDependencyHandler {
  /**
   * In multiline mode the match starts at a line start, but \s* can also swallow earlier blank
   * lines. Group 1 may therefore hold newlines as well as indentation.
   */
  private val DEPENDENCIES_BLOCK = Regex("""(?m)^(\s*)dependencies\s*\{""")

  /** Adds the [dependencies] that the build script does not declare yet to its `dependencies { }` block. */
  fun addDependencies(module: Module, dependencies: List<DependencyInfo>) {
    val script = buildScript(module) ?: return
    val document = FileDocumentManager.getInstance().getDocument(script) ?: return
    val text = document.text
    // Duplicate entries are removed first, so two equal dependencies add only one line.
    val missing = dependencies.distinct().filter { !declares(text, it) }
    if (missing.isEmpty()) return
    val kotlin = script.name.endsWith(".kts")
    // For example, a type whose gradleName is implementation and the coordinate a:b:1 give
    // implementation("a:b:1") in a .kts script and implementation 'a:b:1' in a Groovy script.
    val lines = missing.map { if (kotlin) "${it.type.gradleName}(\"${it.coordinate}\")" else "${it.type.gradleName} '${it.coordinate}'" }
    // Prefers a block whose group 1 is only line breaks, meaning it starts at column zero and is
    // not nested. Otherwise it falls back to the first match.
    val block = DEPENDENCIES_BLOCK.findAll(text).firstOrNull { it.groups[1]!!.value.trim('\n', '\r').isEmpty() } // top level
      ?: DEPENDENCIES_BLOCK.find(text)
    val (offset, insertion) =
      if (block != null) {
        // block.range.last is the offset of the opening brace. If no matching brace is found, the
        // script is left unchanged.
        val close = matchingBrace(text, block.range.last) ?: return
        val closeLineStart = text.lastIndexOf('\n', close - 1) + 1
        val closeIndent = text.substring(closeLineStart, close).takeWhile { it == ' ' || it == '\t' }
        // The indent is the closing brace's indent plus the smallest non-zero run of leading
        // spaces in the file, or four spaces if no line starts with a space. For example, lines
        // indented by 2 and 4 give two spaces.
        val indent = closeIndent + (text.lineSequence().map { l -> l.takeWhile { it == ' ' }.length }.filter { it > 0 }.minOrNull()?.let { " ".repeat(it) } ?: "    ")
        val body = lines.joinToString("") { "$indent$it\n" }
        // If the closing brace stands alone on its line, the body goes just before that line.
        // Otherwise, as in dependencies { }, a line break, the body and the brace's indent go
        // right before the brace.
        if (text.substring(closeLineStart, close).isBlank()) closeLineStart to body else close to "\n$body$closeIndent"
      } else {
        // A blank line separates the appended block from the existing text.
        text.length to (if (text.endsWith("\n") || text.isEmpty()) "" else "\n") + "\ndependencies {\n" + lines.joinToString("") { "    $it\n" } + "}\n"
      }
    // Document changes need a write command. Committing and saving afterwards makes the PSI and
    // the file on disk match the new text.
    WriteCommandAction.writeCommandAction(module.project).withName("Add Dependencies").run<RuntimeException> {
      document.replaceString(offset, offset, insertion)
      PsiDocumentManager.getInstance(module.project).commitDocument(document)
      FileDocumentManager.getInstance().saveDocument(document)
    }
  }

  /**
   * The [dependencies] the module can use: AndroidX artifacts only in modules that use AndroidX, the old support
   * library only in modules that do not.
   */
  fun getCompatibleDependencies(module: Module, dependencies: List<DependencyInfo>): List<DependencyInfo> {
    val androidX = ProjectSystemUtil.getModuleSystem(module).useAndroidX
    return dependencies.filter {
      val group = it.coordinate.substringBefore(':')
      when {
        group.startsWith("androidx.") -> androidX
        group.startsWith("com.android.support") -> !androidX
        else -> true
      }
    }
  }

  /** The module's Gradle build script. */
  fun buildScript(module: Module): VirtualFile? =
    ModuleRootManager.getInstance(module).contentRoots.firstNotNullOfOrNull { it.findChild("build.gradle.kts") ?: it.findChild("build.gradle") }

  /** Whether [text] already declares [dependency]'s group and artifact in its configuration. */
  private fun declares(text: String, dependency: DependencyInfo): Boolean {
    val groupAndName = dependency.coordinate.split(':').take(2).joinToString(":")
    // Matches the configuration name, an optional parenthesis, a quote and then group:artifact
    // followed by a colon or a quote, so the version is ignored. For example, a declared
    // implementation 'a:b:2' counts as declaring a:b:1.
    return Regex("""\b${Regex.escape(dependency.type.gradleName)}\s*\(?\s*["']${Regex.escape(groupAndName)}(:|["'])""").containsMatchIn(text)
  }

  private fun matchingBrace(text: String, open: Int): Int? {
    var depth = 0
    // The scan starts at the opening brace, which raises depth to 1, so the brace that returns
    // depth to 0 closes it. Braces inside strings or comments are counted too.
    for (i in open until text.length) {
      when (text[i]) {
        '{' -> depth++
        '}' -> if (--depth == 0) return i
      }
    }
    // Null means the block is never closed.
    return null
  }
}
