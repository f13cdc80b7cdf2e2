package com.android.studio.ml.bot

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import org.jetbrains.annotations.VisibleForTesting

internal interface BotModel {

  val history: List<SmlConversation>

  val historyCleared: Flow<Unit>

  val conversationFlow: SharedFlow<SmlConversation>

  /**
   * Sends [query] together with its [attachments] to the model obtained from [modelProvider] and
   * persists the updated conversation history.
   *
   * [verifiedResponseHandler] handles verified responses, if given.
   */
  suspend fun converseAndPersist(
    query: String,
    project: Project,
    modelProvider: ModelProvider,
    botCodeParser: BotCodeParser,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    attachments: List<Attachment> = listOf(),
  )

  /**
   * Requests a response from the model based on the provided [prompt]. If the [isMarkdown] flag is
   * `true`, utilizes [botCodeParser] to extract blocks as [com.android.studio.ml.SmlConversation.CodeChunk] from the
   * response.
   *
   * [displayText] is used to display the query as the message directed to the user in the chat UI.
   * By default it is the query text of the last message of the [prompt].
   */
  suspend fun converseAndPersist(
    prompt: Prompt,
    modelProvider: ModelProvider,
    botCodeParser: BotCodeParser,
    isMarkdown: Boolean,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = prompt.lastMessage().queryString(),
  )

  /**
   * Given a response as a single string, appends it to the conversation history with [query].
   * [responseChunkFactory] creates the response chunk; by default a plain text chunk of [response].
   */
  suspend fun converseAndPersist(
    query: String,
    response: String,
    responseChunkFactory: () -> SmlConversation.ResponseChunk = {
      SmlConversation.TextChunk(response, SmlMetadata.NONE, false, emptyList())
    },
  )

  /**
   * Runs the hallucination detector on the given [responseChunks].
   */
  fun runHallucinationDetector(project: Project, responseChunks: List<SmlConversation.ResponseChunk>)

  /**
   * Builds a prompt from the context given by [ChatContextProvider], the past conversation and
   * [query] with its [attachments].
   *
   * Consecutive response chunks of the history are joined into one model message. Loaded image
   * attachments are added as blobs to the user message; other attachments are ignored.
   */
  @VisibleForTesting
  fun makePrompt(
    project: Project,
    query: String,
    attachments: List<Attachment>,
  ): Prompt {
    val context = ChatContextProvider.getContext(project)

    val studioSettings = service<StudioBotAppSettings>()

    if (!studioSettings.isContextSharingEnabled(project)) {
      // This runs only when JVM assertions are enabled; the check at the end of this method
      // applies regardless.
      assert(context.none { it.filesUsed.isNotEmpty() })
    }

    val promptBuilder = PromptBuilderImpl(project)

    val modelMessageBuffer = mutableListOf<SmlConversation>()

    // A context section is added only when the provider returned some context.
    if (context.isNotEmpty()) {
      val contextFiles = context.filterIsInstance<ChatContextProvider.FileContextPiece>()
      val contextFacts = context.filterIsInstance<ChatContextProvider.TextContextPiece>()
      promptBuilder.context {
        files(contextFiles.map { it.file })
        contextFacts.forEach {
          text(it.text, it.filesUsed)
        }
      }
    }

    history.forEach { messagePortion ->
      when (messagePortion) {
        is SmlConversation.Request -> {
          // Buffered response chunks are flushed before each user message, so model and user
          // messages keep their history order.
          promptBuilder.appendChunksFrom(modelMessageBuffer)
          promptBuilder.userMessage {
            text(messagePortion.text, emptyList())
          }
        }
        is SmlConversation.TextChunk -> {
          // Verified text chunks are left out of the prompt, so the model never sees them again;
          // code chunks are always kept.
          if (!messagePortion.verified) {
            modelMessageBuffer.add(messagePortion)
          }
        }
        is SmlConversation.CodeChunk -> {
          modelMessageBuffer.add(messagePortion)
        }
        is SmlConversation.EndOfMessage -> {
          // EndOfMessage closes a model turn. Chunks after the last one are flushed only by a
          // later Request, so they do not reach the prompt before the final query.
          promptBuilder.appendChunksFrom(modelMessageBuffer)
        }
        is SmlConversation.ErrorChunk, is SmlConversation.CitationsChunk, is SmlConversation.BlockedCodeChunk -> Unit
      }
    }

    // The current query always comes last, after all history messages.
    promptBuilder.userMessage {
      text(query, emptyList())

      attachments.forEach {
        when (it) {
          is Attachment.InMemoryImage -> {
            // This assumes the painter is already Loaded; any other state makes the cast throw.
            val data = (it.painter.value as LoadablePainter.Loaded).imageBytes
            val extraData = mutableMapOf(
              "AttachmentPainter" to (it.painter.value as LoadablePainter.Loaded).painter,
              "AttachmentId" to it.id,
            )
            // The path key is added only when a path exists. Image attachments below always get
            // the key, even when the path is null.
            it.path?.let {
              extraData["AttachmentPath"] = it
            }
            val mimeType = it.mimeType
            blob(data, mimeType, emptyList(), extraData)
          }

          is Attachment.Image -> {
            if (it.painter.value is LoadablePainter.Loaded) {
              check(it.painter.value is LoadablePainter.Loaded) { "Only loaded images can be serialized." }
              val data = (it.painter.value as LoadablePainter.Loaded).imageBytes
              val mimeType = it.mimeType
              blob(data, mimeType, emptyList(), mapOf(
                "AttachmentPainter" to (it.painter.value as LoadablePainter.Loaded).painter,
                "AttachmentId" to it.id,
                "AttachmentPath" to it.path
              ))
            } else {
              // Images that are not loaded are skipped and logged rather than failing the prompt.
              thisLogger().info("Ignoring non-loaded image attachment:\n$it")
            }
          }
          else -> {
            thisLogger().info("Ignoring unsupported attachment: $it")
          }
        }
      }
    }

    return promptBuilder.build().also {
      val messagesHaveContext = it.messages.any { message ->
        message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (message as? Prompt.ContextMessage)?.files?.isNotEmpty() == true
      }
      // This check covers the whole built prompt, not just the context message. If any chunk or
      // context message uses files and context is not allowed, an IllegalStateException is thrown
      // instead of returning the prompt.
      if (messagesHaveContext && !StudioBot.getInstance().isContextAllowed(project)) {
        throw IllegalStateException("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
      }
    }
  }

  fun clearHistory()
}

/** Appends the buffered response chunks as one model message and empties the buffer. */
internal fun PromptBuilder.appendChunksFrom(historyMessages: MutableList<SmlConversation>) {
  when {
    // An empty buffer adds no model message, so two requests in a row give two consecutive user
    // messages.
    historyMessages.isEmpty() -> return
    // A single chunk keeps its kind (code or text). Several chunks are merged into one markdown
    // text.
    historyMessages.size == 1 -> modelMessage {
      historyMessages[0].let { chunk ->
        if (chunk is SmlConversation.CodeChunk) {
          code(chunk.text, chunk.language, emptyList())
        } else {
          text(chunk.text.orEmpty(), emptyList())
        }
      }
    }
    else -> modelMessage {
      // For example, text "A" followed by code "x" becomes "A\n\n```\nx```". The files used are
      // all chunks' files concatenated, with duplicates kept.
      text(
        historyMessages.joinToString(separator = "\n\n") { chunk ->
          val chunkMarkdown =
            if (chunk is SmlConversation.CodeChunk) {
              "```\n${chunk.text}```"
            } else {
              chunk.text.orEmpty()
            }
          chunkMarkdown.trimIndent()
        },
        emptyList()
      )
    }
  }.also {
    // Clearing the buffer ensures each chunk lands in exactly one model message.
    historyMessages.clear()
  }
}
