/*
 * Builds a unified diff between two texts using the IntelliJ patch builder and writer, then trims
 * the output down to the hunks. Both sides of the patch carry the same file name.
 */
package com.android.studio.ml.aida.transform

import com.intellij.openapi.diff.impl.patch.TextFilePatch
import com.intellij.openapi.diff.impl.patch.TextPatchBuilder
import com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter
import com.intellij.openapi.vfs.VirtualFile
import java.io.StringWriter

private const val HEADER_SEPARATOR = "===================================================================\n"
private const val PATCH_LINE_SEPARATOR = "\n"
private const val NEW_LINE_DIFF_TRAILER = """\ No newline at end of file
"""

/** Returns a unified patch between [oldContent] and [currentGeneration]. */
fun makeUnifiedDiff(file: VirtualFile, oldContent: String, currentGeneration: String): String {
  val patch = TextFilePatch(null, PATCH_LINE_SEPARATOR).also {
    it.beforeName = file.name
    it.afterName = file.name
  }
  TextPatchBuilder.buildPatchHunks(oldContent, currentGeneration).forEach { patch.addHunk(it) }
  val out = StringWriter().also {
    UnifiedDiffWriter.write(null, null, listOf(patch), it, PATCH_LINE_SEPARATOR, null, null)
  }
  // Drops everything up to the separator line, plus the single line after it. Then it removes tabs
  // before line breaks and every "No newline at end of file" marker line.
  return out.toString()
    .substringAfter(HEADER_SEPARATOR)
    .substringAfter(PATCH_LINE_SEPARATOR)
    .replace("\t$PATCH_LINE_SEPARATOR", PATCH_LINE_SEPARATOR)
    .replace(NEW_LINE_DIFF_TRAILER, "")
}
