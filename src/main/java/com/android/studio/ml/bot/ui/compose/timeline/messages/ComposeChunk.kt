/*
 * Defines the closed set of chunk kinds that a chat message is split into for Compose rendering.
 * Every variant carries the owning message's id and, depending on its kind, non-null or optional
 * metadata. Markdown and error chunks keep both the raw markdown source and its parsed Jewel
 * blocks. Code chunks resolve an IDE file type once, at construction. Each toString passes long
 * content through ellipsize so log output stays bounded.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.studio.ml.util.ellipsize
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import org.jetbrains.annotations.Nls
import org.jetbrains.jewel.markdown.MarkdownBlock

/**
 * Chunk model for compose rendering,
 * built to support compose rendering with [org.jetbrains.jewel.markdown.MarkdownBlock].
 */
sealed interface ComposeChunk {
  val messageId: Long
  /**
   * Text, Markdown, Code and Citations require non-null metadata, while BlockedCode, Actions and
   * Error default it to null.
   */
  val metadata: SmlMetadata?

  data class Text(
    val text: String,
    override val messageId: Long,
    override val metadata: SmlMetadata
  ) : ComposeChunk {
    override fun toString() = "TextChunk(text=$text, messageId=$messageId, metadata=$metadata)"
  }

  /**
   * Carries both the raw source and the parsed blocks, so callers must keep the two consistent;
   * actions default to an empty list.
   */
  data class Markdown(
    @Nls(capitalization = Nls.Capitalization.Sentence)
    val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val actions: List<ChunkAction> = emptyList()
  ) : ComposeChunk {
    override fun toString(): String {
      // Only rawMarkdown is passed through ellipsize with a limit of 200, while markdownBlocks is
      // printed in full.
      return "TextChunk(actions=$actions, markdown='${ellipsize(rawMarkdown, 200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Code(
    val code: SmlConversation.CodeChunk,
    val markdownBlock: MarkdownBlock.CodeBlock.FencedCodeBlock,
    val actions: List<ChunkAction>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {
    // Falls back to plain text when the language is unknown or has no associated file type.
    val fileType: FileType = runCatching {
      // A null anywhere in this chain makes the non-null cast throw, and runCatching turns that
      // into the fallback; because the property is declared in the body, it is left out of equals,
      // hashCode and copy parameters.
      code.language?.ideLanguage()?.associatedFileType as FileType
    }.getOrElse { FileTypes.PLAIN_TEXT }

    override fun toString(): String {
      return "CodeChunk(actions=$actions, code=${ellipsize(code.toString(), 200)}, markdownBlock=${ellipsize(markdownBlock.toString(), 200)}, messageId=$messageId, metadata=$metadata, fileType=$fileType)"
    }
  }

  /**
   * Holds no code content at all, only the message id and optional metadata.
   */
  data class BlockedCode(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null
  ) : ComposeChunk {
    override fun toString(): String = "BlockedCodeChunk(messageId=$messageId, metadata=$metadata)"
  }

  data class Actions(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val actions: List<ChunkAction> = emptyList(),
  ) : ComposeChunk {
    override fun toString(): String {
      return "ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Error(
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @RichText.Markdown
    val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val error: ModelError,
  ) : ComposeChunk {
    /**
     * Title and severity are read from error on each access rather than stored, so they always
     * match the wrapped ModelError.
     */
    val title: @Nls(capitalization = Nls.Capitalization.Title) String
      get() = error.title
    val severity: ModelError.Severity
      get() = error.severity

    override fun toString(): String {
      // Each block is passed through ellipsize separately with a limit of 200, unlike Markdown,
      // which prints its block list whole.
      val blocks = markdownBlocks.map { ellipsize(it.toString(), 200) }
      return "ErrorChunk(error=$error, markdownBlocks='$blocks', rawMarkdown='${ellipsize(rawMarkdown, 200)}', messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Citations(
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val citations: List<Citation>
  ): ComposeChunk {
    /**
     * The citation list is printed in full, without ellipsize.
     */
    override fun toString() = "CitationsChunk(messageId=$messageId, metadata=$metadata, citations=$citations)"
  }
}
