// Stand-in for Jewel's MarkdownBlock (not served): the block kinds this plug-in's markdown is split into.
package org.jetbrains.jewel.markdown

import org.jetbrains.jewel.foundation.code.MimeType

sealed interface MarkdownBlock {
  /** A paragraph; [text] is its inline content as plain text. */
  data class Paragraph(val text: String) : MarkdownBlock

  data class Heading(val level: Int, val text: String) : MarkdownBlock

  /** A list; each item is the blocks it holds. [startFrom] is the first number of an ordered list. */
  data class ListBlock(val ordered: Boolean, val items: List<List<MarkdownBlock>>, val startFrom: Int = 1) : MarkdownBlock

  /** A block quote and the blocks it holds. */
  data class BlockQuote(val children: List<MarkdownBlock>) : MarkdownBlock

  sealed interface CodeBlock : MarkdownBlock {
    val content: String

    data class FencedCodeBlock(override val content: String, val mimeType: MimeType?) : CodeBlock
  }
}
