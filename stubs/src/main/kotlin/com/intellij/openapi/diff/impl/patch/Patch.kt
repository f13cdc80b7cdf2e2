// Stand-in for the IntelliJ Platform's text patches (host, not served): hunks built from a line diff, written as a unified diff.
package com.intellij.openapi.diff.impl.patch

import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.openapi.project.Project
import java.io.Writer
import java.nio.charset.Charset

class PatchLine(val type: Type, val text: String) {
  enum class Type { CONTEXT, ADD, REMOVE }
  /** True for the last line of a text that does not end with a line break. */
  var isSuppressNewLine = false
}

/** Lines [startLineBefore, endLineBefore) became [startLineAfter, endLineAfter). */
class PatchHunk(val startLineBefore: Int, val endLineBefore: Int, val startLineAfter: Int, val endLineAfter: Int) {
  val lines = ArrayList<PatchLine>()
  fun addLine(line: PatchLine) { lines += line }
}

class TextFilePatch(val charset: Charset?, val lineSeparator: String?) {
  var beforeName: String? = null
  var afterName: String? = null
  var beforeVersionId: String? = null
  var afterVersionId: String? = null
  val hunks = ArrayList<PatchHunk>()
  fun addHunk(hunk: PatchHunk) { hunks += hunk }
}

object TextPatchBuilder {
  private const val CONTEXT_LINES = 3

  /** The hunks turning [beforeContent] into [afterContent], with up to three lines of context around changes. */
  @JvmStatic fun buildPatchHunks(beforeContent: String, afterContent: String): List<PatchHunk> {
    val before = splitLines(beforeContent)
    val after = splitLines(afterContent)
    val fragments = ComparisonManager.getInstance()
      .lineDiff(beforeContent, afterContent, ComparisonPolicy.DEFAULT) {}
    // Fragments whose context would touch are joined into one hunk.
    val groups = ArrayList<MutableList<com.intellij.diff.fragments.LineFragment>>()
    for (f in fragments) {
      val last = groups.lastOrNull()?.last()
      if (last != null && f.startLine1 - last.endLine1 <= 2 * CONTEXT_LINES) groups.last() += f else groups += mutableListOf(f)
    }
    return groups.map { group ->
      val s1 = maxOf(group.first().startLine1 - CONTEXT_LINES, 0)
      val s2 = maxOf(group.first().startLine2 - CONTEXT_LINES, 0)
      val e1 = minOf(group.last().endLine1 + CONTEXT_LINES, before.size)
      val e2 = minOf(group.last().endLine2 + CONTEXT_LINES, after.size)
      val hunk = PatchHunk(s1, e1, s2, e2)
      var i = s1
      for (f in group) {
        while (i < f.startLine1) hunk.addLine(line(PatchLine.Type.CONTEXT, before, i++, beforeContent))
        for (k in f.startLine1 until f.endLine1) hunk.addLine(line(PatchLine.Type.REMOVE, before, k, beforeContent))
        for (k in f.startLine2 until f.endLine2) hunk.addLine(line(PatchLine.Type.ADD, after, k, afterContent))
        i = f.endLine1
      }
      while (i < e1) hunk.addLine(line(PatchLine.Type.CONTEXT, before, i++, beforeContent))
      hunk
    }
  }

  private fun splitLines(text: String): List<String> =
    if (text.isEmpty()) emptyList() else text.split("\n").let { if (text.endsWith("\n")) it.dropLast(1) else it }

  private fun line(type: PatchLine.Type, lines: List<String>, k: Int, text: String) =
    PatchLine(type, lines[k]).also { it.isSuppressNewLine = k == lines.size - 1 && !text.endsWith("\n") }
}

object UnifiedDiffWriter {
  private const val HEADER_SEPARATOR = "==================================================================="

  /** Writes [patches] as a unified diff: an index header, the file names, then each hunk. */
  @JvmStatic fun write(
    project: Project?,
    basePath: String?,
    patches: Collection<TextFilePatch>,
    writer: Writer,
    lineSeparator: String,
    commitContext: Any?,
    patchBuilders: List<*>?,
  ) {
    // project, basePath, commitContext and patchBuilders are never read, so every patch is written
    // the same way, while the platform's writer can pass the commit context to its patch
    // extensions for extra content.
    for (patch in patches) {
      val before = patch.beforeName ?: patch.afterName.orEmpty()
      val after = patch.afterName ?: before
      writer.write("Index: $after$lineSeparator")
      writer.write("$HEADER_SEPARATOR$lineSeparator")
      writer.write("diff --git a/$before b/$after$lineSeparator")
      writer.write("--- $before\t${patch.beforeVersionId.orEmpty()}$lineSeparator")
      writer.write("+++ $after\t${patch.afterVersionId.orEmpty()}$lineSeparator")
      for (hunk in patch.hunks) {
        writer.write("@@ -${range(hunk.startLineBefore, hunk.endLineBefore)} +${range(hunk.startLineAfter, hunk.endLineAfter)} @@$lineSeparator")
        for (line in hunk.lines) {
          val prefix = when (line.type) { PatchLine.Type.CONTEXT -> ' '; PatchLine.Type.ADD -> '+'; PatchLine.Type.REMOVE -> '-' }
          writer.write("$prefix${line.text}$lineSeparator")
          if (line.isSuppressNewLine) writer.write("\\ No newline at end of file$lineSeparator")
        }
      }
    }
  }

  private fun range(start: Int, end: Int) = if (end - start == 1) "${start + 1}" else "${if (end == start) start else start + 1},${end - start}"
}
