// Stand-in for the Kotlin IDE plug-in's debugger line helper (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.debugger.base.util

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** The range of the 0-based [line] of the file's text, without its line break; null when there is no such line. */
fun PsiFile.getRangeOfLine(line: Int): TextRange? {
  if (line < 0) return null
  val text = text
  var start = 0
  repeat(line) {
    val end = text.indexOf('\n', start)
    if (end < 0) return null
    start = end + 1
  }
  val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
  return TextRange(start, end)
}
