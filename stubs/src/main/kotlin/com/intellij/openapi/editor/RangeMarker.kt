// Stand-in for the IntelliJ Platform's RangeMarker (cut down in the kotlin-compiler jar): every member of the jar's copy plus textRange/document.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface RangeMarker : Segment, UserDataHolder {
  override fun getStartOffset(): Int
  override fun getEndOffset(): Int
  val isValid: Boolean
  val isGreedyToRight: Boolean
  val isGreedyToLeft: Boolean
  fun dispose()

  val textRange: TextRange get() = TextRange(startOffset, endOffset)
  val document: Document get() = (this as RangeMarkerImpl).document

  companion object {
    @JvmField val BY_START_OFFSET: Comparator<in RangeMarker> = compareBy<RangeMarker>({ it.startOffset }, { it.endOffset })
  }
}
