/*
 * Defines the closed set of chunk kinds that a chat message is split into: text, code, blocked
 * code, actions, errors and citations. Every chunk carries a message id and metadata, which may be
 * null except in code and citation chunks. Because the hierarchy is sealed, a when over
 * MessageChunk can cover every kind without an else branch. Each variant overrides toString so
 * that long text fields are cut to 200 characters.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.util.NlsSafe

sealed class MessageChunk {

  abstract val messageId: Long
  abstract val metadata: SmlMetadata?

  data class TextMessageChunk(
    @RichText.Html @NlsSafe val text: String,
    @RichText.Markdown @NlsSafe val originalText: String,
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val verified: Boolean = false,
    val actions: List<ChunkAction> = emptyList(),
  ) : MessageChunk() {

    override fun toString(): String {
      // The take(200) calls keep logged text short, so a 5,000-character reply prints only its
      // first 200 characters.
      return "TextChunk(actions=$actions, text='${text.take(200)}', originalText='${originalText.take(200)}', messageId=$messageId, metadata=$metadata, verified=$verified)"
    }
  }

  /**
   * fileType is declared in the body, so equals, hashCode and copy use only the four constructor
   * values. A null language or a null file type makes the cast to FileType throw, and runCatching
   * turns that into PLAIN_TEXT.
   */
  data class CodeMessageChunk(
    val code: SmlConversation.CodeChunk,
    val actions: List<ChunkAction>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : MessageChunk() {
    // Falls back to plain text when the language has no associated file type.
    val fileType: FileType =
      kotlin
        .runCatching { code.language?.ideLanguage()?.associatedFileType as FileType }
        .getOrElse { FileTypes.PLAIN_TEXT }

    override fun toString(): String {
      // The code chunk is converted to a string before it is cut, so the 200-character limit
      // applies to its whole toString output.
      return "CodeChunk(actions=$actions, code=${code.toString().take(200)}, messageId=$messageId, metadata=$metadata, fileType=$fileType)"
    }
  }

  data class BlockedCodeMessageChunk(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
  ) : MessageChunk() {

    override fun toString(): String {
      return "BlockedCodeChunk(messageId=$messageId, metadata=$metadata)"
    }
  }

  /**
   * Because actions defaults to empty, an ActionsMessageChunk may hold no actions at all.
   */
  data class ActionsMessageChunk(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val actions: List<ChunkAction> = emptyList(),
  ) : MessageChunk() {

    override fun toString(): String {
      return "ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
    }
  }

  /**
   * Holds both the HTML text and its Markdown source alongside the ModelError.
   */
  data class ErrorMessageChunk(
    @RichText.Html @NlsSafe val text: String,
    @RichText.Markdown @NlsSafe val originalText: String,
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val error: ModelError,
  ) : MessageChunk() {

    override fun toString(): String {
      return "ErrorChunk(error=$error, text='${text.take(200)}', originalText='${originalText.take(200)}', messageId=$messageId, metadata=$metadata)"
    }
  }

  data class CitationsMessageChunk(
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val citations: List<Citation>,
  ) : MessageChunk() {

    override fun toString(): String {
      return "CitationsChunk(messageId=$messageId, metadata=$metadata, citations=$citations)"
    }
  }
}
