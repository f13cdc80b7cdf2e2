/*
 * Models one exchange with the bot as a sealed hierarchy: a user Request with its text,
 * attachments and markdown flag, and response chunks that each carry SmlMetadata. The chunk
 * variants hold code, markdown text, an error, citations, a blocked-code placeholder, or an end
 * marker carrying topics and name suggestions. Because the interface and ResponseChunk are sealed,
 * a when over them can be exhaustive.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType

sealed interface SmlConversation {
    /**
     * Nullable so that EndOfMessage can report null; every other variant supplies a string.
     */
    val text: String?

    data class Request(
        override val text: String,
        val attachments: List<Attachment> = listOf(),
        val isMarkdown: Boolean = false
    ): SmlConversation

    sealed class ResponseChunk(open val metadata: SmlMetadata) : SmlConversation {}

    data class BlockedCodeChunk(override val metadata: SmlMetadata): ResponseChunk(metadata) {
        /**
         * The text comes from a bundle message, not from model output.
         */
        override val text = SmlBundle.message("sml.studiobot.timeline.blocked.code.html")
    }

    data class CodeChunk(
        override val text: String,
        override val metadata: SmlMetadata,
        val language: MimeType? = null,
        val fragments: List<CodeFragment> = listOf(),
        val errors: List<String> = listOf(),
        val precomputedDependencies: List<DependencyInfo> = listOf(),
        val actions: List<CodeBlockAction> = listOf(),
        val citations: List<Citation> = listOf(),
    ) : ResponseChunk(metadata)

    data class TextChunk(
        @RichText.Markdown override val text: String,
        override val metadata: SmlMetadata,
        val verified: Boolean = false,
        val topics: List<Topic> = listOf(),
    ): ResponseChunk(metadata)

    data class ErrorChunk(
        val error: ModelError,
        override val metadata: SmlMetadata,
    ): ResponseChunk(metadata) {
        /**
         * Taken from the error's message and marked as markdown.
         */
        @RichText.Markdown override val text = error.message
    }

    data class CitationsChunk(
        val citations: List<Citation>,
        override val metadata: SmlMetadata,
    ): ResponseChunk(metadata) {
        /**
         * Each citation becomes a " * " bullet line, joined by newlines; two web citations give "
         * * a\n * b", and an empty list gives an empty string.
         */
        override val text = citations.joinToString("\n") { citation ->
            when (citation) {
                is Citation.LocalFile -> " * ${citation.filePath}"
                is Citation.RemoteRepository -> " * ${citation.repositoryUrl} ${citation.filePath}"
                is Citation.Web -> " * ${citation.url}"
            }
        }
    }

    data class EndOfMessage(
        override val metadata: SmlMetadata,
        val topics: List<Topic> = listOf(),
        val nameSuggestions: NameSuggestions? = null,
        ): ResponseChunk(metadata) {
        /**
         * Typed Nothing? so this override can only ever be null.
         */
        override val text: Nothing? = null
    }
}
