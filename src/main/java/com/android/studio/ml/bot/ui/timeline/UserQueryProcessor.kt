package com.android.studio.ml.bot.ui.timeline

import com.intellij.openapi.util.text.HtmlChunk

object UserQueryProcessor {

  /**
   * Splits the query into paragraphs and converts each non-blank one to an HTML string.
   */
  fun parseToHtml(query: String): List<String> {
    // Single newlines stay inside a paragraph, and blank pieces are dropped: "a\n\n \n\nb" gives
    // two paragraphs, and an empty query gives an empty list.
    return query.split("\n\n").filter { !it.isBlank() }.map(::safeHtml)
  }

  /** Escapes the text, turns break markers into <wbr> and keeps runs of spaces as &nbsp;. */
  private fun safeHtml(query: String): String =
    query
      .let(BreakMarkerInserter::insertBreakMarkersInLongTokens)
      .let { HtmlChunk.body().addText(it).toString() }
      .replace(BreakMarkerInserter.MARKER, "<wbr>")
      .replace(" {2,}".toRegex()) { "&nbsp;".repeat(it.value.length) }
      .let { HtmlChunk.html().addRaw(it).toString() }
}
