/*
 * Converts Studio Bot chat history between in-memory conversation objects and protobuf
 * BotHistoryEntry messages, in both directions. Saving starts at makeBlockProto, which picks a
 * Block case for each response chunk type and uses small toProto helpers for topics, dependencies,
 * actions, fragments and errors. Loading starts at BotHistoryEntry.fromProto, which rebuilds
 * prompts itself and hands every other entry to the Block reader, then casts the result to the
 * type its entry kind implies. Errors are stored as an enum plus a string map, so the writer and
 * reader must agree on key names such as "CauseMessage", "Title" and "Actions". Unknown enum
 * values in code blocks throw, while unreadable error blocks fall back to a generic error.
 */
package com.android.studio.ml.bot.history

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.DependencyType
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.util.TextRange
import java.nio.file.Paths
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Returns null for entry kinds not listed, so callers must be ready to skip entries.
 */
internal fun BotHistoryEntry.fromProto(): SmlConversation? = when (kind) {
  BotHistoryEntry.EntryKind.PROMPT -> SmlConversation.Request(
    text,
    attachmentsList.mapNotNull {
      // An attachment is kept only if it has both an image and a path; mapNotNull drops every
      // other attachment.
      if (it.hasImage()) {
        if (!it.hasPath()) return@mapNotNull null
        // The image bytes are decoded right away, so the painter state starts out Loaded and holds
        // both the painter and the raw bytes for later use.
        val rawBytes = it.image.rawBytes.toByteArray()
        Attachment.InMemoryImage(
          it.id,
          Paths.get(it.path),
          mimeType = MimeType(it.image.mimeType),
          painter = mutableStateOf(LoadablePainter.Loaded(BitmapPainter(rawBytes.decodeToImageBitmap()), rawBytes)),
        )
      } else {
        return@mapNotNull null
      }
    },
    isMarkdown = isMarkdown,
  )

  // Each cast throws ClassCastException if the block case disagrees with the entry kind, for
  // example a CODE_CHUNK entry whose block holds a text block.
  BotHistoryEntry.EntryKind.CODE_CHUNK -> block.fromProto() as SmlConversation.CodeChunk
  BotHistoryEntry.EntryKind.MARKDOWN_CHUNK -> block.fromProto() as SmlConversation.TextChunk
  BotHistoryEntry.EntryKind.CITATIONS_CHUNK -> block.fromProto() as SmlConversation.CitationsChunk
  BotHistoryEntry.EntryKind.ERROR_CHUNK -> block.fromProto() as SmlConversation.ErrorChunk
  BotHistoryEntry.EntryKind.END_OF_MESSAGE -> block.fromProto() as SmlConversation.EndOfMessage
  BotHistoryEntry.EntryKind.BLOCKED_CODE_CHUNK -> block.fromProto() as SmlConversation.BlockedCodeChunk
  else -> null
}

/**
 * For all entries other than PROMPT entries.
 */
private fun BotHistoryEntry.Block?.fromProto(): SmlConversation = when (this?.blockCase) {
  // Metadata is not persisted, so every restored response chunk gets SmlMetadata.NONE.
  BotHistoryEntry.Block.BlockCase.TEXT_BLOCK -> SmlConversation.TextChunk(text, metadata = SmlMetadata.NONE, textBlock.verified, textBlock.topicsList.map { it.fromProto() })

  // The language comes from the mimeType field when it is set and otherwise from the language
  // field, both resolved by BotHistoryProto.mimeTypeFrom.
  BotHistoryEntry.Block.BlockCase.CODE_BLOCK -> SmlConversation.CodeChunk(
    text = text,
    metadata = SmlMetadata.NONE,
    language = BotHistoryProto.mimeTypeFrom(if (codeBlock.hasMimeType()) codeBlock.mimeType else null, codeBlock.language),
    fragments = codeBlock.codeFragmentsList?.map { it.fromProto() } ?: emptyList(),
    errors = codeBlock.errorsList,
    precomputedDependencies = codeBlock.precomputedDependenciesList.map { it.fromProto() },
    actions = codeBlock.actionsList.map { it.fromProto() },
  )

  BotHistoryEntry.Block.BlockCase.ERROR_BLOCK -> SmlConversation.ErrorChunk(errorBlock.fromProto(), SmlMetadata.NONE)
  // Only URLs and paths are stored, so every restored citation gets CITE_INDIRECT and an empty
  // text range. The result is grouped by kind in this order: plain URLs, web, remote repository,
  // local file.
  BotHistoryEntry.Block.BlockCase.CITATIONS_BLOCK -> {
    val citations = mutableListOf<Citation>()
    // Entries in the plain urls list and entries in webCitations both become Citation.Web.
    citationsBlock.urlsList.forEach { citations.add(Citation.Web(CitationAction.CITE_INDIRECT, it, TextRange.EMPTY_RANGE)) }
    citationsBlock.webCitationsList.forEach { citations.add(Citation.Web(CitationAction.CITE_INDIRECT, it.url, TextRange.EMPTY_RANGE)) }
    citationsBlock.remoteRepositoryCitationsList.forEach { citations.add(Citation.RemoteRepository(CitationAction.CITE_INDIRECT, it.filePath, it.repositoryUrl, TextRange.EMPTY_RANGE)) }
    citationsBlock.localFileCitationsList.forEach { citations.add(Citation.LocalFile(CitationAction.CITE_INDIRECT, it.filePath, TextRange.EMPTY_RANGE)) }
    SmlConversation.CitationsChunk(citations, SmlMetadata.NONE)
  }

  // An actions block turns back into an end-of-message chunk; name suggestions become null when
  // the field is absent.
  BotHistoryEntry.Block.BlockCase.ACTIONS_BLOCK -> SmlConversation.EndOfMessage(
    SmlMetadata.NONE,
    actionsBlock.topicsList.map { it.fromProto() },
    if (actionsBlock.hasNameSuggestions()) actionsBlock.nameSuggestions.fromProto() else null,
  )
  // A blocked code block carries no data, and its stored text is not read back.
  BotHistoryEntry.Block.BlockCase.BLOCKED_CODE_BLOCK -> SmlConversation.BlockedCodeChunk(SmlMetadata.NONE)

  // A null block or an unset case throws IllegalStateException, which fails the whole entry.
  BotHistoryEntry.Block.BlockCase.BLOCK_NOT_SET, null -> error("no persisted block entries")
}

/**
 * This is the write side that the Block reader above reverses. Code blocks always write mimeType
 * and never the separate language field. The end-of-message block sets no text. The blocked chunk
 * stores the localized message in place of the chunk's own text.
 */
internal fun SmlConversation.ResponseChunk.makeBlockProto(): BotHistoryEntry.Block = when (this) {
  is SmlConversation.CodeChunk -> BotHistoryEntry.Block.newBuilder().setCodeBlock(
    BotHistoryEntry.Block.CodeBlock.newBuilder()
      .setMimeType(BotHistoryProto.historyEntryLanguageFrom(language).toString())
      .addAllCodeFragments(fragments.map(CodeFragment::toProto))
      .addAllErrors(errors)
      .addAllActions(actions.map(CodeBlockAction::toProto))
      .addAllPrecomputedDependencies(precomputedDependencies.map { it.toProto() })
      .build()
  ).setText(text)
    .build()

  is SmlConversation.TextChunk -> BotHistoryEntry.Block.newBuilder()
    .setTextBlock(
      BotHistoryEntry.Block.TextBlock.newBuilder()
      .setVerified(verified)
      .addAllTopics(topics.map { it.toProto() })
    ).setText(text)
    .build()

  is SmlConversation.EndOfMessage -> BotHistoryEntry.Block.newBuilder()
    .setActionsBlock(
      BotHistoryEntry.Block.ActionsBlock.newBuilder()
        .addAllTopics(topics.map { it.toProto() })
        .also { nameSuggestions?.let { s -> it.setNameSuggestions(s.toProto()) } }
    ).build()

  is SmlConversation.ErrorChunk -> BotHistoryEntry.Block.newBuilder()
    .setErrorBlock(
      BotHistoryEntry.Block.ErrorBlock.newBuilder()
        .setType(error.toProtoErrorType())
        .putAllExtraData(error.toProtoExtraData())
    )
    .setText(text)
    .build()

  is SmlConversation.CitationsChunk -> BotHistoryEntry.Block.newBuilder()
    .setCitationsBlock(
      BotHistoryEntry.Block.CitationsBlock.newBuilder()
        .also {
          // Each citation kind goes into its own repeated field, keeping only its URL or path.
          // Action and range are dropped, and the original mixed order is lost once the lists are
          // read back.
          citations.forEach { i -> when (i) {
            is Citation.Web -> it.addWebCitations(BotHistoryEntry.Block.WebCitation.newBuilder().setUrl(i.url))
            is Citation.RemoteRepository -> it.addRemoteRepositoryCitations(
              BotHistoryEntry.Block.RemoteRepositoryCitation.newBuilder().setRepositoryUrl(i.repositoryUrl).setFilePath(i.filePath)
            )
            is Citation.LocalFile -> it.addLocalFileCitations(BotHistoryEntry.Block.LocalFileCitation.newBuilder().setFilePath(i.filePath))
          }
          }
        }
    )
    .setText(text)
    .build()

  is SmlConversation.BlockedCodeChunk -> BotHistoryEntry.Block.newBuilder()
    .setBlockedCodeBlock(BotHistoryEntry.Block.BlockedCodeBlock.newBuilder().build())
    .setText(SmlBundle.message("sml.studiobot.timeline.blocked.code.html"))
    .build()

}

/**
 * Round-trips the current name and the proposed names list as they are.
 */
private fun NameSuggestions.toProto() = BotHistoryEntry.Block.NameSuggestions.newBuilder()
  .setCurrentName(currentName)
  .addAllProposedNames(proposedNames)
  .build()

private fun BotHistoryEntry.Block.NameSuggestions.fromProto(): NameSuggestions =
  NameSuggestions(currentName, proposedNamesList)

/**
 * Stores all five topic fields, so the reader below can rebuild an equal Topic.
 */
private fun Topic.toProto() = BotHistoryEntry.Block.Topic.newBuilder()
  .setTopic(topic)
  .setUrl(url)
  .addAllKeywords(keywords)
  .setCaseSensitive(caseSensitive)
  .setWholeWord(wholeWord)
  .build()

/**
 * The dependency type is stored as its Gradle name string, not as an enum.
 */
private fun DependencyInfo.toProto(): BotHistoryEntry.Block.Dependency = BotHistoryEntry.Block.Dependency.newBuilder()
  .setCoordinate(coordinate)
  .setType(type.gradleName)
  .build()

private fun BotHistoryEntry.Block.Topic.fromProto(): Topic =
  Topic(topic, url, keywordsList, caseSensitive, wholeWord)

/**
 * single throws unless exactly one DependencyType has the stored Gradle name, so an unknown name
 * fails the whole code block.
 */
private fun BotHistoryEntry.Block.Dependency.fromProto(): DependencyInfo =
  DependencyInfo(coordinate, DependencyType.entries.single { it.gradleName == type })

/**
 * MERGE_SUGGESTION is stored as COMMENT_CODE and MERGE_SUGGESTION_DOCS_ONLY as DOCUMENT_CODE; the
 * reader maps these back, so both round-trip.
 */
private fun CodeBlockAction.toProto(): BotHistoryEntry.Block.CodeBlock.CodeBlockAction = when (this) {
  CodeBlockAction.INSERT_AT_CURSOR -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_AT_CURSOR
  CodeBlockAction.NEW_FILE -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.NEW_FILE
  CodeBlockAction.SCRATCH_FILE -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.SCRATCH_FILE
  CodeBlockAction.INSERT_MANIFEST -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_MANIFEST
  CodeBlockAction.INSERT_RESOURCES -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_RESOURCES
  CodeBlockAction.ADD_DEPENDENCIES -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.ADD_DEPENDENCIES
  CodeBlockAction.MERGE_SUGGESTION -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.COMMENT_CODE
  CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.DOCUMENT_CODE
}

private fun BotHistoryEntry.Block.CodeBlock.CodeBlockAction.fromProto() = when (this) {
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_AT_CURSOR -> CodeBlockAction.INSERT_AT_CURSOR
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.NEW_FILE -> CodeBlockAction.NEW_FILE
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.SCRATCH_FILE -> CodeBlockAction.SCRATCH_FILE
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_MANIFEST -> CodeBlockAction.INSERT_MANIFEST
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_RESOURCES -> CodeBlockAction.INSERT_RESOURCES
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.ADD_DEPENDENCIES -> CodeBlockAction.ADD_DEPENDENCIES
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.DOCUMENT_CODE -> CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY
  // Both COMMENT_CODE and SIMPLIFY_CODE read back as MERGE_SUGGESTION; the writer above never
  // produces SIMPLIFY_CODE.
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.COMMENT_CODE -> CodeBlockAction.MERGE_SUGGESTION
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.SIMPLIFY_CODE -> CodeBlockAction.MERGE_SUGGESTION

  // One unreadable action throws and makes the whole code block entry unreadable.
  BotHistoryEntry.Block.CodeBlock.CodeBlockAction.CODE_BLOCK_ACTION_UNSPECIFIED, BotHistoryEntry.Block.CodeBlock.CodeBlockAction.UNRECOGNIZED -> error("Unrecognized code block action")
}

/**
 * The fragment's language is written only to mimeType, in the same form the code block uses.
 */
private fun CodeFragment.toProto() = BotHistoryEntry.Block.CodeBlock.CodeFragment.newBuilder()
  .setMimeType(BotHistoryProto.historyEntryLanguageFrom(language).toString())
  .setType(type.toProto())
  .setText(text)
  .build()

/**
 * Falls back to MimeType.TEXT when no MIME type can be resolved, so a fragment always has a
 * language.
 */
private fun BotHistoryEntry.Block.CodeBlock.CodeFragment.fromProto() = CodeFragment(
  language = BotHistoryProto.mimeTypeFrom(if (hasMimeType()) mimeType else null, language) ?: MimeType.TEXT,
  type = type.fromProto(),
  text = text,
)

/**
 * The mapping covers every fragment type, so writing never fails.
 */
fun CodeFragmentType.toProto(): BotHistoryEntry.Block.CodeBlock.CodeFragmentType = when (this) {
  CodeFragmentType.IMPORTS -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.IMPORTS
  CodeFragmentType.CLASS -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.CLASS
  CodeFragmentType.DECLARATION -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.DECLARATION
  CodeFragmentType.BLOCK -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.BLOCK
  CodeFragmentType.COMMENT -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.COMMENT
}

private fun BotHistoryEntry.Block.CodeBlock.CodeFragmentType.fromProto() = when (this) {
  BotHistoryEntry.Block.CodeBlock.CodeFragmentType.IMPORTS -> CodeFragmentType.IMPORTS
  BotHistoryEntry.Block.CodeBlock.CodeFragmentType.CLASS -> CodeFragmentType.CLASS
  BotHistoryEntry.Block.CodeBlock.CodeFragmentType.DECLARATION -> CodeFragmentType.DECLARATION
  BotHistoryEntry.Block.CodeBlock.CodeFragmentType.BLOCK -> CodeFragmentType.BLOCK
  BotHistoryEntry.Block.CodeBlock.CodeFragmentType.COMMENT -> CodeFragmentType.COMMENT
  // Unset or unknown fragment types throw and fail the surrounding code block.
  BotHistoryEntry.Block.CodeBlock.CodeFragmentType.CODE_FRAGMENT_TYPE_UNSPECIFIED, BotHistoryEntry.Block.CodeBlock.CodeFragmentType.UNRECOGNIZED -> error("Unknown code fragment type encountered")
}

/**
 * Each branch that needs keys from the extra data runs inside runCatching. A missing key (!!) or a
 * failed parse gives null, and the final let turns that null into Generic("Unknown error"). For
 * example, a NETWORK block without "NetworkStatusCode" throws NullPointerException, which is
 * caught, and the result is Generic("Unknown error").
 */
fun BotHistoryEntry.Block.ErrorBlock.fromProto(): ModelError = when (type) {
  BotHistoryEntry.Block.ErrorBlock.ErrorType.GENERIC -> runCatching {
    // The writer stores a null cause as "", so an empty string is turned back into null here.
    ModelError.Generic(extraDataMap["CauseMessage"]!!.takeUnless { it.isEmpty() })
  }.getOrNull()

  BotHistoryEntry.Block.ErrorBlock.ErrorType.NETWORK -> runCatching {
    ModelError.Network(
      statusCode = extraDataMap["NetworkStatusCode"]!!,
      statusMessage = extraDataMap["CauseMessage"]!!.takeUnless { it.isEmpty() },
    )
  }.getOrNull()

  BotHistoryEntry.Block.ErrorBlock.ErrorType.UNAUTHENTICATED -> ModelError.Unauthenticated
  BotHistoryEntry.Block.ErrorBlock.ErrorType.SERVER_SIDE_RATE_LIMIT -> ModelError.ServerSideRateLimit
  // A missing cap key yields a null cap, not a failure. A non-numeric value throws
  // NumberFormatException, which falls through to the generic error.
  BotHistoryEntry.Block.ErrorBlock.ErrorType.CLIENT_SIDE_RATE_LIMIT -> runCatching {
    ModelError.ClientSideRateLimit(extraDataMap["ClientSideRateLimitCap"]?.toInt())
  }.getOrNull()

  // Severity is stored by enum name; valueOf throws on a name it does not know, and that is caught
  // like a missing key.
  BotHistoryEntry.Block.ErrorBlock.ErrorType.SLASH_COMMAND -> runCatching {
    ModelError.SlashCommandError(
      message = extraDataMap["CauseMessage"]!!,
      severity = ModelError.Severity.valueOf(extraDataMap["Severity"]!!),
    )
  }.getOrNull()

  BotHistoryEntry.Block.ErrorBlock.ErrorType.GEO_BLOCK -> ModelError.Geolock
  BotHistoryEntry.Block.ErrorBlock.ErrorType.WARNING -> runCatching {
    ModelError.Warning(
      title = extraDataMap["Title"]!!,
      message = extraDataMap["CauseMessage"]!!,
    )
  }.getOrNull()

  // Actions are stored as one comma-joined string and split back, so "A,B" becomes the list A and
  // B.
  BotHistoryEntry.Block.ErrorBlock.ErrorType.ERROR -> runCatching {
    ModelError.Error(
      title = extraDataMap["Title"]!!,
      message = extraDataMap["CauseMessage"]!!,
      actions = extraDataMap["Actions"]!!.split(","),
    )
  }.getOrNull()

  // The delay is stored as a decimal string and parsed with toLong; any parse failure falls back
  // to the generic error.
  BotHistoryEntry.Block.ErrorBlock.ErrorType.REAPPEARING_ERROR -> runCatching {
    ModelError.ReappearingError(
      title = extraDataMap["Title"]!!,
      message = extraDataMap["CauseMessage"]!!,
      actions = extraDataMap["Actions"]!!.split(","),
      reappearDelayMinutes = extraDataMap["ReappearDelayMinutes"]!!.toLong(),
    )
  }.getOrNull()

  // Unrecognized or missing types give null here, so they too end up as Generic("Unknown error").
  BotHistoryEntry.Block.ErrorBlock.ErrorType.UNRECOGNIZED, null -> null
}.let { it ?: ModelError.Generic("Unknown error") }

/**
 * Picks the stored enum for each error type; the extra data for that type comes from
 * toProtoExtraData below.
 */
private fun ModelError.toProtoErrorType(): BotHistoryEntry.Block.ErrorBlock.ErrorType = when (this) {
  is ModelError.ClientSideRateLimit -> BotHistoryEntry.Block.ErrorBlock.ErrorType.CLIENT_SIDE_RATE_LIMIT
  is ModelError.Generic -> BotHistoryEntry.Block.ErrorBlock.ErrorType.GENERIC
  ModelError.Geolock -> BotHistoryEntry.Block.ErrorBlock.ErrorType.GEO_BLOCK
  is ModelError.Network -> BotHistoryEntry.Block.ErrorBlock.ErrorType.NETWORK
  ModelError.ServerSideRateLimit -> BotHistoryEntry.Block.ErrorBlock.ErrorType.SERVER_SIDE_RATE_LIMIT
  ModelError.Unauthenticated -> BotHistoryEntry.Block.ErrorBlock.ErrorType.UNAUTHENTICATED
  is ModelError.SlashCommandError -> BotHistoryEntry.Block.ErrorBlock.ErrorType.SLASH_COMMAND
  is ModelError.Warning -> BotHistoryEntry.Block.ErrorBlock.ErrorType.WARNING
  is ModelError.Error -> BotHistoryEntry.Block.ErrorBlock.ErrorType.ERROR
  is ModelError.ReappearingError -> BotHistoryEntry.Block.ErrorBlock.ErrorType.REAPPEARING_ERROR
}

/**
 * Builds the string map that ErrorBlock.fromProto reads, so a key renamed here must be renamed
 * there too. Null causes and status messages are written as "", and a null rate-limit cap writes
 * no key at all.
 */
private fun ModelError.toProtoExtraData(): Map<String, String> = when (this) {
  is ModelError.ClientSideRateLimit -> cap?.let { mapOf("ClientSideRateLimitCap" to it.toString()) } ?: emptyMap()
  is ModelError.Network -> mapOf("NetworkStatusCode" to statusCode, "CauseMessage" to (statusMessage ?: ""))
  is ModelError.Generic -> mapOf("CauseMessage" to (causeMessage ?: ""))
  is ModelError.SlashCommandError -> mapOf("CauseMessage" to message, "Severity" to severity.name)
  ModelError.Unauthenticated,
  ModelError.ServerSideRateLimit,
  ModelError.Geolock,
  is ModelError.Warning -> mapOf(
    "Title" to title,
    "CauseMessage" to message,
  )
  is ModelError.Error -> mapOf(
    "Title" to title,
    "CauseMessage" to message,
    "Actions" to actions.joinToString(","),
  )
  is ModelError.ReappearingError -> mapOf(
    "Title" to title,
    "CauseMessage" to message,
    "Actions" to actions.joinToString(","),
    "ReappearDelayMinutes" to reappearDelayMinutes.toString(),
  )
}
