// Stand-in for the IntelliJ Platform's DiffUtil and TextDiffType (host, not served): only the members this plug-in calls.
package com.intellij.diff.util

import com.intellij.diff.fragments.LineFragment

enum class TextDiffType { INSERTED, DELETED, MODIFIED }

object DiffUtil {
  @JvmStatic fun getLineDiffType(fragment: LineFragment): TextDiffType = when {
    fragment.startLine1 == fragment.endLine1 -> TextDiffType.INSERTED
    fragment.startLine2 == fragment.endLine2 -> TextDiffType.DELETED
    else -> TextDiffType.MODIFIED
  }
}
