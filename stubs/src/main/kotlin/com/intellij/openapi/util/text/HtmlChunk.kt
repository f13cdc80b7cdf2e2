// Stand-in for the IntelliJ Platform's HtmlChunk (cut down in the kotlin-compiler jar): keeps every member of the jar's
// copy and adds the builders this plug-in calls (ul, li, body, html, raw; Element.attr, children, addRaw).
package com.intellij.openapi.util.text

/** A piece of HTML: an element, escaped text, raw markup or nothing. */
abstract class HtmlChunk {
  abstract fun appendTo(builder: StringBuilder)

  open fun wrapWith(tagName: String): Element = tag(tagName).child(this)

  fun wrapWith(element: Element): Element = element.child(this)

  override fun toString(): String = StringBuilder().also { appendTo(it) }.toString()

  open class Element internal constructor(
    private val tagName: String,
    private val attributes: List<Pair<String, String>>,
    private val children: List<HtmlChunk>,
  ) : HtmlChunk() {
    override fun appendTo(builder: StringBuilder) {
      builder.append('<').append(tagName)
      attributes.forEach { (name, value) -> builder.append(' ').append(name).append("=\"").append(escape(value)).append('"') }
      builder.append('>')
      children.forEach { it.appendTo(builder) }
      builder.append("</").append(tagName).append('>')
    }

    fun addText(text: String): Element = child(text(text))

    fun addRaw(html: String): Element = child(raw(html))

    // An empty chunk is appended here, unlike the platform's child, which returns the element
    // unchanged; the rendered HTML is the same, but equals differs.
    fun child(chunk: HtmlChunk): Element = Element(tagName, attributes, children + chunk)

    fun children(vararg chunks: HtmlChunk): Element = Element(tagName, attributes, children + chunks)

    /** This element with attribute [name] set to [value] (replacing an earlier value). */
    fun attr(name: String, value: String): Element = Element(tagName, attributes.filter { it.first != name } + (name to value), children)

    override fun equals(other: Any?): Boolean =
      other is Element && other.tagName == tagName && other.attributes == attributes && other.children == children

    override fun hashCode(): Int = (tagName.hashCode() * 31 + attributes.hashCode()) * 31 + children.hashCode()
  }

  private class Text(private val text: String, private val escaped: Boolean) : HtmlChunk() {
    override fun appendTo(builder: StringBuilder) { builder.append(if (escaped) escape(text) else text) }
    override fun equals(other: Any?): Boolean = other is Text && other.text == text && other.escaped == escaped
    override fun hashCode(): Int = text.hashCode() * 2 + if (escaped) 1 else 0
  }

  private object Empty : HtmlChunk() {
    override fun appendTo(builder: StringBuilder) {}
  }

  companion object {
    @JvmStatic fun tag(tagName: String): Element = Element(tagName, emptyList(), emptyList())
    @JvmStatic fun text(text: String): HtmlChunk = if (text.isEmpty()) Empty else Text(text, escaped = true)
    @JvmStatic fun raw(html: String): HtmlChunk = if (html.isEmpty()) Empty else Text(html, escaped = false)
    @JvmStatic fun empty(): HtmlChunk = Empty
    @JvmStatic fun ul(): Element = tag("ul")
    @JvmStatic fun li(): Element = tag("li")
    @JvmStatic fun body(): Element = tag("body")
    @JvmStatic fun html(): Element = tag("html")

    private fun escape(text: String): String =
      text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
  }
}
