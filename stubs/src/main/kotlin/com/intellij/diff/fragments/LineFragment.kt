// Stand-in for the IntelliJ Platform's diff fragments (host, not served): a changed block of lines on both sides.
package com.intellij.diff.fragments

/** Lines [startLine1, endLine1) of the first text became lines [startLine2, endLine2) of the second; offsets likewise. */
data class LineFragment(
  val startLine1: Int,
  val endLine1: Int,
  val startLine2: Int,
  val endLine2: Int,
  val startOffset1: Int,
  val endOffset1: Int,
  val startOffset2: Int,
  val endOffset2: Int,
)
