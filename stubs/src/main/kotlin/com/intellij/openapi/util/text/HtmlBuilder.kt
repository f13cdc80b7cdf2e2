// Stand-in for the IntelliJ Platform's HtmlBuilder (host, not served): only the members this plug-in calls.
package com.intellij.openapi.util.text

/** Collects HTML chunks in order. */
class HtmlBuilder {
  private val chunks = ArrayList<HtmlChunk>()

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { chunks.add(chunk) }

  /** The collected chunks inside [element]. */
  fun wrapWith(element: HtmlChunk.Element): HtmlChunk.Element = element.children(*chunks.toTypedArray())

  /** The collected chunks inside `<html><body>`. */
  fun wrapWithHtmlBody(): HtmlChunk.Element = HtmlChunk.html().child(wrapWith(HtmlChunk.body()))

  override fun toString(): String = StringBuilder().also { sb -> chunks.forEach { it.appendTo(sb) } }.toString()
}
