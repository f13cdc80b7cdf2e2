// Stand-in for the IntelliJ Platform's Document (cut down in the kotlin-compiler jar): every member of the jar's copy plus the called ones.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.TextRange

interface Document : UserDataHolder {
  val text: String get() = immutableCharSequence.toString()
  val charsSequence: CharSequence get() = immutableCharSequence
  val immutableCharSequence: CharSequence
  val textLength: Int get() = immutableCharSequence.length
  val lineCount: Int
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  val isWritable: Boolean
  val modificationStamp: Long
  /**
   * This default drops the listener, unlike the platform's abstract method, so a Document here
   * that does not override it sends no events and range markers on it never move.
   */
  fun addDocumentListener(listener: DocumentListener) {}
  fun setReadOnly(isReadOnly: Boolean) {}
  fun setText(text: CharSequence)
  val isInBulkUpdate: Boolean get() = false

  fun getText(range: TextRange): String = range.subSequence(immutableCharSequence).toString()
  fun createRangeMarker(range: TextRange): RangeMarker = createRangeMarker(range.startOffset, range.endOffset)
  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = TrackedRangeMarker.create(this, startOffset, endOffset)

  companion object {
    @JvmField val EMPTY_ARRAY: Array<Document> = emptyArray()
  }
}
