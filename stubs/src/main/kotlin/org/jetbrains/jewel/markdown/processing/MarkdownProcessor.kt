// Stand-in for Jewel's MarkdownProcessor (not served): parses markdown with commonmark and turns it into MarkdownBlocks:
// paragraphs, headings, lists, block quotes and code blocks; other blocks become paragraphs of their text.
package org.jetbrains.jewel.markdown.processing

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.BlockQuote
import org.commonmark.node.Code
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlInline
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.ListBlock
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock

class MarkdownProcessor(private val commonMarkParser: Parser = Parser.builder().build()) {
  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> = blocksOf(commonMarkParser.parse(rawMarkdown))

  private fun blocksOf(parent: Node): List<MarkdownBlock> =
    generateSequence(parent.firstChild) { it.next }.mapNotNull(::toBlock).toList()

  /**
   * In this stub a thematic break is dropped and an indented code block becomes a fenced one with
   * no MIME type, unlike Jewel, which gives each of them its own block kind.
   */
  private fun toBlock(node: Node): MarkdownBlock? = when (node) {
    is Paragraph -> MarkdownBlock.Paragraph(inlineText(node))
    is Heading -> MarkdownBlock.Heading(node.level, inlineText(node))
    is FencedCodeBlock -> MarkdownBlock.CodeBlock.FencedCodeBlock(
      node.literal.removeSuffix("\n"), node.info?.trim()?.substringBefore(' ')?.takeIf { it.isNotEmpty() }?.let(::mimeTypeOf),
    )
    is IndentedCodeBlock -> MarkdownBlock.CodeBlock.FencedCodeBlock(node.literal.removeSuffix("\n"), null)
    is ListBlock -> MarkdownBlock.ListBlock(
      ordered = node is OrderedList,
      items = generateSequence(node.firstChild) { it.next }.map(::blocksOf).toList(),
      startFrom = (node as? OrderedList)?.markerStartNumber ?: 1,
    )
    is BlockQuote -> MarkdownBlock.BlockQuote(blocksOf(node))
    is ThematicBreak -> null
    else -> inlineText(node).takeIf { it.isNotBlank() }?.let { MarkdownBlock.Paragraph(it) }
  }

  /**
   * Emphasis, links and other inline markup are flattened to their text here, whereas Jewel keeps
   * a block's inline content as parsed nodes.
   */
  private fun inlineText(node: Node): String {
    val sb = StringBuilder()
    node.accept(object : AbstractVisitor() {
      override fun visit(text: Text) { sb.append(text.literal) }
      override fun visit(code: Code) { sb.append(code.literal) }
      override fun visit(softLineBreak: SoftLineBreak) { sb.append(' ') }
      override fun visit(hardLineBreak: HardLineBreak) { sb.append('\n') }
      override fun visit(htmlInline: HtmlInline) { sb.append(htmlInline.literal) }
      override fun visit(paragraph: Paragraph) {
        if (sb.isNotEmpty()) sb.append('\n')
        visitChildren(paragraph)
      }
    })
    return sb.toString()
  }

  /** The MIME type of a fence's language name, e.g. "kotlin" → "text/kotlin". */
  private fun mimeTypeOf(language: String): MimeType = MimeType(if ('/' in language) language else "text/${language.lowercase()}")
}
