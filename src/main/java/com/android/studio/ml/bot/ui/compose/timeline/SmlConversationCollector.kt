package com.android.studio.ml.bot.ui.compose.timeline

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.parser.PostProcessor
import org.jetbrains.annotations.VisibleForTesting

/**
 * A Markdown parser that replaces links and images with their title or their first text literal. Links to
 * "file://" destinations are kept.
 */
@VisibleForTesting
fun getImageAndLinkStrippingParser(): Parser {
    val unlinkingVisitor = object : AbstractVisitor() {
        override fun visit(link: Link) {
            // Links to local files are kept as they are.
            if (link.destination.startsWith("file://")) {
                // Returning skips the children, so an image nested inside a file link is kept too.
                return
            }
            // Either link title, or the first link text literal.
            val text = link.title ?: (link.firstChild as? Text)?.literal
            // With no title and no leading Text child, the link vanishes with no replacement text.
            if (text != null) {
                // Insert before unlinking: once unlinked, the node has no parent to attach a
                // sibling to.
                link.insertAfter(Text(text))
            }
            // Unlinking drops all children, so "[a *b*](x)" becomes just "a".
            link.unlink()
        }

        override fun visit(image: Image) {
            // Either image title, or the first image text literal.
            val text = image.title ?: (image.firstChild as? Text)?.literal
            if (text != null) {
                image.insertAfter(Text(text))
            }
            image.unlink()
        }
    }

    // Runs after parsing, so every parsed document loses its non-file links and images.
    val documentPostProcessor = PostProcessor { document ->
        document.accept(unlinkingVisitor)
        document
    }

    return Parser.builder().postProcessor(documentPostProcessor).build()
}
