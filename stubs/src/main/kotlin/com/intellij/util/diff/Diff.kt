// Stand-in for the IntelliJ Platform's line diff (host, not served; the core's DocumentEventImpl calls it): the members it uses.
package com.intellij.util.diff

/** Thrown when two texts are too large to compare line by line. */
class FilesTooBigForDiffException : Exception("Texts too big to compare")

object Diff {
  private const val MAX_CELLS = 4_000_000L

  /** A run of [deleted] lines at [line0] of the old text replaced by [inserted] lines at [line1] of the new one; [link] is the next. */
  class Change(@JvmField val line0: Int, @JvmField val line1: Int, @JvmField val deleted: Int, @JvmField val inserted: Int, @JvmField var link: Change?) {
    override fun toString() = "change[inserted=$inserted, deleted=$deleted, line0=$line0, line1=$line1]"
  }

  @JvmStatic fun splitLines(s: CharSequence): Array<String> = s.split('\n').toTypedArray()

  /** The changes turning [objects1] into [objects2] (a longest-common-subsequence diff), first to last; null when equal. */
  @JvmStatic
  @Throws(FilesTooBigForDiffException::class)
  fun buildChanges(objects1: Array<out Any?>, objects2: Array<out Any?>): Change? {
    var start = 0
    while (start < objects1.size && start < objects2.size && objects1[start] == objects2[start]) start++
    var end1 = objects1.size
    var end2 = objects2.size
    while (end1 > start && end2 > start && objects1[end1 - 1] == objects2[end2 - 1]) { end1--; end2-- }
    val n = end1 - start
    val m = end2 - start
    if (n == 0 && m == 0) return null
    if (n.toLong() * m > MAX_CELLS) throw FilesTooBigForDiffException()
    // lcs[i][j]: length of the common subsequence of the tails from i and j.
    val lcs = Array(n + 1) { IntArray(m + 1) }
    for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
      lcs[i][j] = if (objects1[start + i] == objects2[start + j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
    }
    var first: Change? = null
    var last: Change? = null
    var i = 0
    var j = 0
    while (i < n || j < m) {
      if (i < n && j < m && objects1[start + i] == objects2[start + j]) { i++; j++; continue }
      val i0 = i
      val j0 = j
      while ((i < n || j < m) && !(i < n && j < m && objects1[start + i] == objects2[start + j])) {
        if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) i++ else j++
      }
      val change = Change(start + i0, start + j0, i - i0, j - j0, null)
      if (last == null) first = change else last.link = change
      last = change
    }
    return first
  }

  /** Where [line] of the old text is in the new one, or -1 when a change deleted or replaced it. */
  @JvmStatic
  fun translateLine(change: Change?, line: Int): Int {
    var delta = 0
    var c = change
    while (c != null && c.line0 <= line) {
      if (line < c.line0 + c.deleted) return -1
      delta += c.inserted - c.deleted
      c = c.link
    }
    return line + delta
  }
}
