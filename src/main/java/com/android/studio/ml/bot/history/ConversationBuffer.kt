/*
 * Holds the chat conversation in memory as a state flow of entries and, when a file is given,
 * mirrors it to disk. Each change updates the flow at once and passes the whole new list to a
 * conflated channel. One IO coroutine drains the channel and rewrites the file, so only the newest
 * waiting list is written. At construction the file's length-delimited protos are read back, and
 * entries that fail to convert are dropped. BotHistoryProto converts in both directions.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromMarkdownLanguageName
import com.google.protobuf.ByteString
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The chat conversation, entry by entry. With a [file] each change is written there (in order,
 * on [scope]) as length-delimited [BotHistoryEntry] protos, and the file's entries are the
 * starting state.
 */
class ConversationBuffer(private val scope: CoroutineScope, private val file: Path? = null) {
  /**
   * The history is read synchronously in the constructor, on the caller's thread.
   */
  private val _state = MutableStateFlow(file?.let(::load) ?: emptyList())
  val state: StateFlow<List<SmlConversation>> = _state.asStateFlow()

  /**
   * Conflated: if several changes come before the writer runs, only the latest list is kept. For
   * example, three quick addEntry calls may give one write that holds all three entries.
   */
  private val writes = Channel<List<SmlConversation>>(Channel.CONFLATED)

  init {
    if (file != null) {
      // Without a file no writer starts, and trySend only replaces the single buffered value.
      scope.launch(Dispatchers.IO) {
        for (entries in writes) save(file, entries)
      }
    }
  }

  fun addEntry(entry: SmlConversation) {
    // update retries on contention, so concurrent adds aren't lost. The value sent next is read
    // again and may already include a later add.
    _state.update { it + entry }
    writes.trySend(_state.value)
  }

  fun clear() {
    _state.value = emptyList()
    // Zero entries are written, which leaves an empty file rather than deleting it.
    writes.trySend(emptyList())
  }

  private fun load(file: Path): List<SmlConversation> =
    if (!file.exists()) emptyList()
    else runCatching {
      // parseDelimitedFrom returns null at the end of the stream, which ends the sequence. An
      // entry that fails to convert or converts to null is skipped, but a stream that cannot be
      // parsed drops the whole history with a warning.
      file.inputStream().buffered().use { input ->
        generateSequence { BotHistoryEntry.parseDelimitedFrom(input) }
          .mapNotNull { entry -> runCatching { BotHistoryProto.fromProto(entry) }.getOrNull() }
          .toList()
      }
    }.onFailure { LOG.warn("Could not read the chat history from $file", it) }.getOrDefault(emptyList())

  private fun save(file: Path, entries: List<SmlConversation>) {
    runCatching {
      file.parent.createDirectories()
      // The temp file sits in the target's own folder, so the atomic move stays on one file system
      // and readers never see a half-written history.
      val temp = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
      temp.outputStream().buffered().use { out ->
        entries.forEach { BotHistoryProto.toProto(it).writeDelimitedTo(out) }
      }
      // If the move fails, the failure is only logged and the old file stays in place.
      Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }.onFailure { LOG.warn("Could not write the chat history to $file", it) }
  }

  companion object {
    private val LOG = Logger.getInstance(ConversationBuffer::class.java)

    /** The history file: under the IDE's system folder when one is set, else under the user's home. */
    fun defaultHistoryFile(): Path {
      // With no idea.system.path property the file is chat_history.pb under
      // .sml-plugin/system/studiobot in the user's home.
      val system = System.getProperty("idea.system.path")?.let { Paths.get(PathManager.getSystemPath()) }
        ?: Paths.get(System.getProperty("user.home"), ".sml-plugin", "system")
      return system.resolve("studiobot").resolve("chat_history.pb")
    }
  }
}

/** Conversion of whole conversation entries to and from [BotHistoryEntry]. */
object BotHistoryProto {
  /**
   * A request keeps its text, markdown flag and loaded image attachments. Each response chunk kind
   * maps to its own entry kind, and the chunk's content goes into the block.
   */
  fun toProto(entry: SmlConversation): BotHistoryEntry = when (entry) {
    is SmlConversation.Request -> BotHistoryEntry.newBuilder()
      .setKind(BotHistoryEntry.EntryKind.PROMPT)
      .setText(entry.text)
      .setIsMarkdown(entry.isMarkdown)
      .addAllAttachments(entry.attachments.mapNotNull { it.toProto() })
      .build()
    is SmlConversation.ResponseChunk -> BotHistoryEntry.newBuilder()
      .setKind(
        when (entry) {
          is SmlConversation.CodeChunk -> BotHistoryEntry.EntryKind.CODE_CHUNK
          is SmlConversation.TextChunk -> BotHistoryEntry.EntryKind.MARKDOWN_CHUNK
          is SmlConversation.CitationsChunk -> BotHistoryEntry.EntryKind.CITATIONS_CHUNK
          is SmlConversation.ErrorChunk -> BotHistoryEntry.EntryKind.ERROR_CHUNK
          is SmlConversation.EndOfMessage -> BotHistoryEntry.EntryKind.END_OF_MESSAGE
          is SmlConversation.BlockedCodeChunk -> BotHistoryEntry.EntryKind.BLOCKED_CODE_CHUNK
        }
      )
      .setBlock(entry.makeBlockProto())
      .build()
  }

  fun fromProto(entry: BotHistoryEntry): SmlConversation? = entry.fromProto()

  /** The mime type of a stored code block: its mime type, else the older language name. */
  fun mimeTypeFrom(mimeType: String?, language: String): MimeType? = when {
    // A stored mime type wins. Only entries without one fall back to the language name, looked up
    // in lower case; for example, an empty mime type with language "Kotlin" looks up "kotlin".
    !mimeType.isNullOrEmpty() -> MimeType(mimeType)
    language.isNotEmpty() -> MimeType.fromMarkdownLanguageName(language.lowercase())
    else -> null
  }

  /** The value stored for [language]: the mime type, plain text when unknown. */
  fun historyEntryLanguageFrom(language: MimeType?): MimeType = language ?: MimeType.TEXT

  private fun Attachment.toProto(): BotHistoryEntry.Attachment? {
    // Only image attachments whose picture has finished loading are stored; any other attachment
    // is left out of the history.
    val image = this as? ImageAttachment ?: return null
    val loaded = image.painter.value as? LoadablePainter.Loaded ?: return null
    return BotHistoryEntry.Attachment.newBuilder()
      .setId(id)
      .also { builder -> image.path?.let { builder.setPath(it.toString()) } }
      .setImage(
        BotHistoryEntry.Attachment.Image.newBuilder()
          .setRawBytes(ByteString.copyFrom(loaded.imageBytes))
          .setMimeType(image.mimeType.toString())
      )
      .build()
  }
}
