// Stand-in for the IntelliJ Platform's editor markup (host, not served): only the members this plug-in calls.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.TrackedRangeMarker
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

object HighlighterLayer {
  const val CARET_ROW = 1000
  const val SYNTAX = 1000
  const val ADDITIONAL_SYNTAX = 2000
  const val GUARDED_BLOCKS = 2999
  const val WARNING = 4000
  const val ERROR = 5000
  const val SELECTION = 6000
}

abstract class GutterIconRenderer {
  abstract val icon: Icon
  open val tooltipText: String? get() = null
  /** Performed when the icon is clicked. */
  open val clickAction: AnAction? get() = null
}

interface RangeHighlighter : RangeMarker {
  val layer: Int
  val textAttributes: TextAttributes?
  var gutterIconRenderer: GutterIconRenderer?
}

interface MarkupModel {
  val document: Document
  val allHighlighters: Array<RangeHighlighter>
  fun addLineHighlighter(line: Int, layer: Int, textAttributes: TextAttributes?): RangeHighlighter
  fun removeHighlighter(highlighter: RangeHighlighter)
  fun removeAllHighlighters()
}

/** A markup model that keeps its highlighters as range markers on the document. */
open class MarkupModelImpl(override val document: Document) : MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()
  /** Called after every change, so a view can repaint. */
  val changeListeners = CopyOnWriteArrayList<Runnable>()

  override val allHighlighters: Array<RangeHighlighter> get() = highlighters.filter { it.isValid }.toTypedArray()

  override fun addLineHighlighter(line: Int, layer: Int, textAttributes: TextAttributes?): RangeHighlighter {
    require(line in 0 until maxOf(document.lineCount, 1)) { "Wrong line: $line" }
    val start = if (document.lineCount == 0) 0 else document.getLineStartOffset(line)
    val end = if (document.lineCount == 0) 0 else document.getLineEndOffset(line)
    val h = TrackedRangeMarker.register(Highlighter(document, start, end, layer, textAttributes))
    highlighters += h
    changed()
    return h
  }

  override fun removeHighlighter(highlighter: RangeHighlighter) {
    if (highlighters.remove(highlighter)) highlighter.dispose()
    changed()
  }

  override fun removeAllHighlighters() = highlighters.toList().forEach { removeHighlighter(it) }

  /**
   * Listeners here only hear that something changed (a highlighter was added, removed or given a
   * gutter icon), not which highlighter, unlike the platform's MarkupModelListener, which is
   * handed the affected highlighter.
   */
  private fun changed() = changeListeners.forEach { it.run() }

  private inner class Highlighter(doc: Document, start: Int, end: Int, override val layer: Int, override val textAttributes: TextAttributes?) :
    TrackedRangeMarker(doc, start, end), RangeHighlighter {
    override var gutterIconRenderer: GutterIconRenderer? = null
      set(value) { field = value; changed() }
  }
}
