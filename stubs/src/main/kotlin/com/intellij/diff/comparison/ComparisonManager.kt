// Stand-in for the IntelliJ Platform's ComparisonManager (host, not served): a real line diff (longest common subsequence).
package com.intellij.diff.comparison

import com.intellij.diff.fragments.LineFragment
import com.intellij.openapi.progress.ProgressIndicator

enum class ComparisonPolicy { DEFAULT, TRIM_WHITESPACES, IGNORE_WHITESPACES }

open class ComparisonManager {
  /** The changed line blocks between [text1] and [text2]; lines keep their line breaks. */
  open fun compareLines(text1: CharSequence, text2: CharSequence, policy: ComparisonPolicy, indicator: ProgressIndicator): List<LineFragment> =
    lineDiff(text1, text2, policy, indicator::checkCanceled)

  internal fun lineDiff(text1: CharSequence, text2: CharSequence, policy: ComparisonPolicy, checkCanceled: () -> Unit): List<LineFragment> {
    val a = Lines(text1)
    val b = Lines(text2)
    val ka = a.keys(policy)
    val kb = b.keys(policy)
    var pre = 0
    while (pre < ka.size && pre < kb.size && ka[pre] == kb[pre]) pre++
    var suf = 0
    while (suf < ka.size - pre && suf < kb.size - pre && ka[ka.size - 1 - suf] == kb[kb.size - 1 - suf]) suf++
    val n = ka.size - pre - suf
    val m = kb.size - pre - suf
    // Pairs of equal lines in order, from a table of common-subsequence lengths over the middle part.
    val matches = ArrayList<Pair<Int, Int>>()
    // Past 25,000,000 table cells this stub pairs no lines in the middle, so everything between
    // the common prefix and the common suffix comes back as one changed block. The platform's line
    // comparison builds no such table, so it has no limit of this kind.
    if (n > 0 && m > 0 && n.toLong() * m <= 25_000_000L) {
      val t = Array(n + 1) { IntArray(m + 1) }
      for (i in n - 1 downTo 0) {
        checkCanceled()
        for (j in m - 1 downTo 0) {
          t[i][j] = if (ka[pre + i] == kb[pre + j]) t[i + 1][j + 1] + 1 else maxOf(t[i + 1][j], t[i][j + 1])
        }
      }
      var i = 0
      var j = 0
      while (i < n && j < m) {
        when {
          ka[pre + i] == kb[pre + j] -> { matches += (pre + i) to (pre + j); i++; j++ }
          t[i + 1][j] >= t[i][j + 1] -> i++
          else -> j++
        }
      }
    }
    matches += (pre + n) to (pre + m) // end sentinel: the common suffix starts here
    val result = ArrayList<LineFragment>()
    var i1 = pre
    var i2 = pre
    for ((e1, e2) in matches) {
      if (e1 > i1 || e2 > i2) {
        result += LineFragment(i1, e1, i2, e2, a.start(i1), a.start(e1), b.start(i2), b.start(e2))
      }
      i1 = e1 + 1
      i2 = e2 + 1
    }
    return result
  }

  private class Lines(val text: CharSequence) {
    val starts: IntArray
    init {
      val s = ArrayList<Int>()
      if (text.isNotEmpty()) {
        s += 0
        for (k in text.indices) if (text[k] == '\n' && k + 1 < text.length) s += k + 1
      }
      starts = s.toIntArray()
    }
    val size get() = starts.size
    fun start(line: Int) = if (line < size) starts[line] else text.length
    fun line(k: Int) = text.subSequence(starts[k], start(k + 1)).toString().removeSuffix("\n")
    fun keys(policy: ComparisonPolicy) = List(size) { k ->
      val l = line(k)
      when (policy) {
        ComparisonPolicy.DEFAULT -> l
        ComparisonPolicy.TRIM_WHITESPACES -> l.trim()
        ComparisonPolicy.IGNORE_WHITESPACES -> l.filterNot { it.isWhitespace() }
      }
    }
  }

  companion object {
    private val INSTANCE = ComparisonManager()
    @JvmStatic fun getInstance(): ComparisonManager = INSTANCE
  }
}
