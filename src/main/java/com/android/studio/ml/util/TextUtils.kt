package com.android.studio.ml.util

import com.android.tools.idea.studiobot.AcceptedCitations
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil

/** Shortens [text] to at most [maxLength] characters, ending it with "…" when cut. */
fun ellipsize(text: String, maxLength: Int): String =
  if (text.length <= maxLength) text else text.take((maxLength - 1).coerceAtLeast(0)) + "…"

/** Shortens this string to at most [max] characters, ending it with "…" when cut. */
fun String.truncate(max: Int): String = ellipsize(this, max)

/** The editor's text as an HTML page with a preformatted body, or null when the editor is empty. */
@Suppress("UNUSED_PARAMETER")
fun Editor.contentsAsHtmlOrNull(project: Project): String? {
  val text = document.text
  if (text.isEmpty()) return null
  return "<html><body><pre>${StringUtil.escapeXmlEntities(text)}</pre></body></html>"
}

object ContentUtils {
  /**
   * A Markdown fenced code block; the fence names the language when it is known. Its closing fence ends its line, so
   * a block that follows in the same answer starts on a line of its own.
   */
  fun createCodeBlockString(code: String, language: MimeType?): String {
    val body = if (code.endsWith("\n")) code else "$code\n"
    return "```${language?.markdownLanguageName().orEmpty()}\n$body```\n"
  }
}

object CitationUtils {
  /**
   * The copied part of a chunk with the citations whose ranges overlap [copyRange], or null when
   * the range is empty, lies outside the chunk or holds no citation.
   */
  fun getAcceptedCitationsForRange(
    chunkText: String,
    citations: List<Citation>,
    copyRange: TextRange,
  ): AcceptedCitations? {
    val range = copyRange.intersection(TextRange(0, chunkText.length)) ?: return null
    if (range.isEmpty) return null
    val accepted = citations.filter { it.range.intersectsStrict(range) }
    if (accepted.isEmpty()) return null
    return AcceptedCitations(range.substring(chunkText), accepted)
  }
}
