package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromMarkdownLanguageName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private const val FENCE = "```"

/** The chat history, kept on disk across restarts (see [ConversationBuffer]). */
fun newPersistedBuffer(scope: CoroutineScope): ConversationBuffer =
  ConversationBuffer(scope, ConversationBuffer.defaultHistoryFile())

/**
 * Re-cuts streamed text at Markdown code fences: every text piece emitted is either prose or one
 * whole fenced code block (fences included). Other content passes through.
 */
fun Flow<Content>.chunkMarkdown(): Flow<Content> = flow {
  val buffer = StringBuilder()
  var last: Content.TextContent? = null
  var inCode = false
  suspend fun emitPiece(text: String) {
    if (text.isNotBlank()) emit(Content.TextContent(text, emptyList(), last?.metadata ?: emptyMap()))
  }
  collect { content ->
    if (content !is Content.TextContent) { emit(content); return@collect }
    last = content
    buffer.append(content.text)
    while (true) {
      val from = if (inCode) buffer.indexOf("\n") + 1 else 0
      if (inCode && from == 0) break
      val lineStart = findFence(buffer, from) ?: break
      if (!inCode) {
        emitPiece(buffer.substring(0, lineStart))
        buffer.delete(0, lineStart)
        inCode = true
      } else {
        val end = buffer.indexOf('\n', lineStart).let { if (it < 0) return@let null else it + 1 } ?: break
        emitPiece(buffer.substring(0, end).trimEnd())
        buffer.delete(0, end)
        inCode = false
      }
    }
    // Whole lines of prose go on at once; a last partial line may still become a fence.
    val cut = if (inCode) -1 else buffer.lastIndexOf("\n")
    if (cut >= 0) {
      emit(Content.TextContent(buffer.substring(0, cut + 1), emptyList(), content.metadata))
      buffer.delete(0, cut + 1)
    }
  }
  emitPiece(if (inCode && !buffer.trimEnd().endsWith(FENCE)) "${buffer.trimEnd()}\n$FENCE" else buffer.toString())
}

/** The offset of the first line starting with a fence, searching from [from]. */
private fun findFence(text: CharSequence, from: Int): Int? {
  var index = text.indexOf(FENCE, from)
  while (index >= 0) {
    val lineStart = text.lastIndexOf('\n', index - 1) + 1
    if (text.substring(lineStart, index).isBlank()) return lineStart
    index = text.indexOf(FENCE, index + 1)
  }
  return null
}

/** Holds prose back until a paragraph is complete (blank line or end); code blocks pass at once. */
fun Flow<Content>.bufferParagraphs(): Flow<Content> = flow {
  val buffer = StringBuilder()
  var metadata: Map<String, Any?> = emptyMap()
  suspend fun flushUpTo(end: Int) {
    val text = buffer.substring(0, end)
    buffer.delete(0, end)
    if (text.isNotBlank()) emit(Content.TextContent(text.trim('\n'), emptyList(), metadata))
  }
  collect { content ->
    if (content !is Content.TextContent) { emit(content); return@collect }
    if (content.text.trimStart().startsWith(FENCE)) {
      flushUpTo(buffer.length)
      emit(content)
      return@collect
    }
    metadata = content.metadata
    buffer.append(content.text)
    val paragraphEnd = buffer.lastIndexOf("\n\n")
    if (paragraphEnd >= 0) flushUpTo(paragraphEnd + 2)
  }
  flushUpTo(buffer.length)
}

/** A fenced block becomes a code chunk through [parser]; anything else a text chunk. */
fun Content.TextContent.parseToChunk(parser: BotCodeParser): SmlConversation.ResponseChunk {
  val smlMetadata = metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE
  val trimmed = text.trim()
  if (!trimmed.startsWith(FENCE)) {
    return SmlConversation.TextChunk(text, smlMetadata, verified = metadata["IS_VERIFIED_RESPONSE"] == true)
  }
  val firstLineEnd = trimmed.indexOf('\n').let { if (it < 0) trimmed.length else it }
  val tag = trimmed.substring(FENCE.length, firstLineEnd).trim()
  val code = trimmed.substring(firstLineEnd).removeSuffix(FENCE).trim('\n')
  val language = MimeType.fromMarkdownLanguageName(tag.lowercase()).takeIf { tag.isNotEmpty() }
    ?: LanguageRecognizer().recognize(code, parser.query)
    ?: MimeType.TEXT
  return parser.parseCode(code, language, smlMetadata)
}

/** Closes an answer: its metadata and the topics of its text chunks. */
fun createEndOfMessage(chunks: List<SmlConversation.ResponseChunk>): SmlConversation.EndOfMessage =
  SmlConversation.EndOfMessage(
    chunks.lastOrNull { it.metadata != SmlMetadata.NONE }?.metadata ?: SmlMetadata.NONE,
    chunks.filterIsInstance<SmlConversation.TextChunk>().flatMap { it.topics }.distinct(),
  )
