package com.android.studio.ml.prompting

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.Painter

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.Prompt

import java.nio.file.Path

import org.intellij.lang.annotations.Language

/**
 * Extracts system message. If there is none or more than one, null will be returned.
 */
fun Prompt.systemMessage(): Prompt.Message? {
  // Two or more system messages also give null, the same as none, so callers cannot tell the cases
  // apart.
  return messages.singleOrNull { it is Prompt.SystemMessage }
}

/**
 * Extracts the last message.
 * There should always be at least one message in a prompt.
 */
fun Prompt.lastMessage(): Prompt.Message = messages.last()

/**
 * Extracts [Prompt.Chunk.queryString] values from all the chunks in this message
 * and joins them into a single string, removing any trailing whitespace.
 */
fun Prompt.Message.queryString(): String =
  chunks.joinToString("\n") { it.queryString().orEmpty() }.trimEnd()

/**
 * Extracts all attachments from this message.
 */
fun Prompt.Message.extractAttachments(): List<Attachment> {
  return chunks
    .filterIsInstance<Prompt.BlobChunk>()
    .mapNotNull { chunk ->
      val id = chunk.extraData?.get("AttachmentId") as? String
      // A blob chunk is dropped silently unless it has an id, a path, a supported image mime type
      // and a painter.
      val path = chunk.extraData?.get("AttachmentPath") as? Path
      if (id == null || path == null) return@mapNotNull null
      if (!ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(chunk.mimeType)) return@mapNotNull null
      val painter = chunk.extraData?.get("AttachmentPainter") as? Painter ?: return@mapNotNull null

      // The state starts as Loaded and carries the chunk's data alongside the painter.
      Attachment.InMemoryImage(
        id,
        path,
        chunk.mimeType,
        mutableStateOf(LoadablePainter.Loaded(painter, chunk.data))
      )
    }
}

/**
 * A string used to query aiplugin to generate the response.
 * It filters out any [Prompt.BlobChunk]s.
 */
@Language("Markdown")
fun Prompt.Chunk.queryString(): String? {
  // A code chunk becomes a fenced block, with a bare opening fence when language is null. Blob
  // chunks give null, which Message.queryString turns into blank lines between other chunks.
  return when (this) {
    is Prompt.TextChunk -> text
    is Prompt.CodeChunk ->
      """
      |```${language?.markdownLanguageName().orEmpty()}
      |$text
      |```
      """
        .trimMargin()
    else -> null
  }
}

/**
 * Only the last message's attachments are sent; attachments on earlier messages are not carried
 * over.
 */
fun makeSmlConversationRequest(prompt: Prompt, displayText: String, isMarkdown: Boolean): SmlConversation.Request =
  SmlConversation.Request(displayText, prompt.lastMessage().extractAttachments(), isMarkdown)

/**
 * Extracts conversation history for the sml chat.
 * There should always be at least one message in a prompt.
 */
fun Prompt.smlConversationHistory(): List<SmlConversation> =
  messages.dropLast(1).flatMap {
    // The last message is dropped because it is the current request. User turns keep only their
    // text, system messages add nothing, and the !! cannot throw because queryString is non-null
    // for text and code chunks.
    when (it) {
      is Prompt.UserMessage -> listOf(SmlConversation.Request(it.queryString()))
      is Prompt.ModelMessage ->
        it.chunks.mapNotNull { chunk ->
          when (chunk) {
            is Prompt.TextChunk ->
              SmlConversation.TextChunk(chunk.queryString()!!, SmlMetadata.NONE)
            is Prompt.CodeChunk ->
              SmlConversation.CodeChunk(chunk.queryString()!!, SmlMetadata.NONE, chunk.language)
            is Prompt.BlobChunk -> null
          }
        }

      else -> emptyList()
    }
  }
