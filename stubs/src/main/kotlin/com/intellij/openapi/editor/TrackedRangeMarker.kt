// Stand-in helper for the IntelliJ Platform's range markers: a marker over a Document that follows its edits.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import java.util.Collections
import java.util.WeakHashMap

/** A range over [doc] kept in step with its edits; edits overlapping an end invalidate it. */
open class TrackedRangeMarker internal constructor(private val doc: Document, start: Int, end: Int) :
  UserDataHolderBase(), RangeMarker {
  @Volatile private var start = start
  @Volatile private var end = end
  @Volatile private var valid = start in 0..end && end <= doc.textLength

  override fun getStartOffset() = start
  override fun getEndOffset() = end
  override val isValid get() = valid
  /**
   * Fixed false with no setter, so text typed at either end never widens the marker, whereas the
   * platform's markers can be made greedy.
   */
  override val isGreedyToRight get() = false
  override val isGreedyToLeft get() = false
  override val document get() = doc
  override fun dispose() { valid = false; tracker(doc).markers.remove(this) }

  internal fun update(e: DocumentEvent) {
    val oldEnd = e.offset + e.oldLength
    val delta = e.newLength - e.oldLength
    when {
      oldEnd <= start && !(e.oldLength == 0 && e.offset == start && start == end && delta == 0) -> { start += delta; end += delta }
      e.offset >= end -> {}
      e.offset >= start && oldEnd <= end -> end += delta
      else -> valid = false
    }
  }

  override fun toString() = "RangeMarker[$start,$end${if (valid) "" else ",invalid"}]"

  private class Tracker : DocumentListener {
    val markers: MutableSet<TrackedRangeMarker> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    override fun documentChanged(event: DocumentEvent) {
      synchronized(markers) { markers.toList() }.forEach { if (it.valid) it.update(event) }
    }
  }

  companion object {
    private val TRACKER = Key.create<Tracker>("TrackedRangeMarker.tracker")

    private fun tracker(doc: Document): Tracker {
      doc.getUserData(TRACKER)?.let { return it }
      synchronized(doc) {
        doc.getUserData(TRACKER)?.let { return it }
        val t = if (doc is UserDataHolderEx) doc.putUserDataIfAbsent(TRACKER, Tracker()) else Tracker().also { doc.putUserData(TRACKER, it) }
        doc.addDocumentListener(t)
        return t
      }
    }

    fun create(doc: Document, start: Int, end: Int): RangeMarker = register(TrackedRangeMarker(doc, start, end))

    fun <T : TrackedRangeMarker> register(marker: T): T = marker.also { tracker(marker.document).markers.add(it) }
  }
}
