package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.ui.ImageUtil
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.parser.PostProcessor
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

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
/**
 * A `ConversationCollector` implementation for collecting [SmlConversation] events and converting
 * them to UI-friendly model.
 */
class SmlConversationCollector(
  private val markdownProcessor: MarkdownProcessor =
    MarkdownProcessor(commonMarkParser = getImageAndLinkStrippingParser()),
  /**
   * Provides the "avatar" image for the user's message in the conversation, taken from the
   * profile picture of the signed-in user, or null if there is none.
   */
  private val userAvatarProvider: () -> ImageBitmap? = {
    Authenticator.current()
      .authenticationState
      .value
      .requireProfileInfo()
      .profilePicture
      ?.let { ImageUtil.toBufferedImage(it).toComposeImageBitmap() }
  },
  private val scope: CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("SmlConversationCollector")),
) : ConversationCollector {
  private val logger = Logger.getInstance(SmlConversationCollector::class.java)

  private val _isBusy = MutableStateFlow(false)
  // Some objects would like to observe if the conversation is receiving a response from the server.
  override val isBusyReceiving: StateFlow<Boolean> = _isBusy.asStateFlow()

  @VisibleForTesting
  var currentState: InterpreterState = InterpreterState.Idle
    // Every state other than Idle reports busy, so busy is true from the placeholder response
    // until completion.
    private set(value) {
      field = value
      _isBusy.value = value !is InterpreterState.Idle
    }

  /**
   * A generator that generates a (seemingly infinite) series of ids for each message and its
   * chunks.
   */
  private var messageIdGenerator = AtomicLong(0)

  // An unlimited channel keeps every element: send never suspends, and a message not yet received
  // when the channel is cancelled is handed to this callback.
  private val messagesChannel: Channel<ComposeMessage> =
    Channel(Channel.UNLIMITED, BufferOverflow.DROP_OLDEST) {
      logger.info("Dropping new message (no receivers): $it")
    }

  // consumeAsFlow can be collected only once; a second collector fails with IllegalStateException.
  override val newMessagesFlow: Flow<ComposeMessage> = messagesChannel.consumeAsFlow()

  @get:VisibleForTesting val isCollecting: Boolean
    get() = !messagesChannel.isClosedForSend

  override suspend fun onConversationEvent(event: SmlConversation) {
    when (event) {
      is SmlConversation.Request -> onRequestEvent(event)
      is SmlConversation.EndOfMessage -> onCompleteMessage()
      is SmlConversation.ResponseChunk -> onReceiveResponseChunk(event)
    }
  }

  private suspend fun onRequestEvent(request: SmlConversation.Request) {
    // The unfinished response is completed first, so its progress flag is cleared and its feedback
    // is set before a new question is added.
    if (currentState is InterpreterState.ReceivingResponse) {
      logger.error("Received a user query event before the end of the previous message: $request")
      logger.warn("State was $currentState, forcefully terminating previous message")
      onCompleteMessage()
    }
    // Each request takes two consecutive ids: the question gets one and the placeholder response
    // the next (for example 4 and 5).
    val id = messageIdGenerator.getAndIncrement()
    val chunk =
      if (request.isMarkdown) {
        ComposeChunk.Markdown(
          request.text,
          markdownProcessor.processMarkdownDocument(request.text),
          id,
          SmlMetadata.NONE,
        )
      } else ComposeChunk.Text(request.text, id, SmlMetadata.NONE)

    val chunks = listOf(chunk)

    val message =
      ComposeMessage.UserQuestion(
        id,
        chunks,
        userAvatarProvider(),
        request.attachments.filterIsInstance<ImageAttachment>(),
        request.attachments.filterNot { it is ImageAttachment },
      )
    messagesChannel.send(message)

    preemptivelyEmitMessageForResponse()
  }

  private suspend fun preemptivelyEmitMessageForResponse() {
    val id = messageIdGenerator.getAndIncrement()
    logger.info("User question sent, preemptively preparing response message with ID $id")
    val message = ComposeMessage.BotResponse(id)
    // The state is set before the send, so busy is already true when the empty response reaches
    // the UI, and chunks that follow attach to it.
    currentState = InterpreterState.ReceivingResponse(message)
    messagesChannel.send(message)
  }

  private suspend fun onReceiveResponseChunk(chunk: SmlConversation.ResponseChunk) {
    val state = currentState
    if (state !is InterpreterState.ReceivingResponse) {
      if (chunk is SmlConversation.ErrorChunk) {
        // An error outside of a response is shown as a one-off bot response.
        onReceiveOneOffError(chunk)
      } else {
        logger.error("Dropping response chunk because we're not in the receiving state: $chunk")
      }
      return
    }
    val message = state.message

    logger.debug("[MSG ${message.id}] Appending chunk: $chunk")

    // Citations are also recorded on the message itself.
    if (chunk is SmlConversation.CitationsChunk) {
      message.citations.addAll(chunk.citations)
      processSmlChunkOrNull(chunk, message.id)?.also(state::appendChunk)
    } else if (chunk is SmlConversation.TextChunk && chunk.verified) {
      // Verified text chunks are kept in a separate list of the message.
      processSmlChunkOrNull(chunk, message.id)?.also(state::appendVerifiedChunk)
    } else {
      processSmlChunkOrNull(chunk, message.id)?.also(state::appendChunk)
    }
  }

  private suspend fun onReceiveOneOffError(chunk: SmlConversation.ErrorChunk) {
    // An error outside a response gets a placeholder, receives the error chunk, and is completed
    // at once, ending Idle again.
    preemptivelyEmitMessageForResponse()
    val state = currentState as? InterpreterState.ReceivingResponse
    if (state == null) {
      logger.error("Emitting error message failed, state is: $currentState")
      return
    }

    // The chunk carries -1 as its message id, not the id of the placeholder message.
    processSmlChunkOrNull(chunk, -1L)?.also(state::appendChunk)

    onCompleteMessage()
  }

  private fun processSmlChunkOrNull(chunk: SmlConversation.ResponseChunk, messageId: Long) =
    when (chunk) {
      is SmlConversation.TextChunk ->
        ComposeChunk.Markdown(
          chunk.text,
          markdownProcessor.processMarkdownDocument(chunk.text),
          messageId,
          chunk.metadata,
          actions = emptyList(),
        )
      is SmlConversation.CodeChunk ->
        ComposeChunk.Code(
          chunk,
          MarkdownBlock.CodeBlock.FencedCodeBlock(
            chunk.text.trimIndent(),
            chunk.language?.let { MimeType(it.mimeType) },
          ),
          chunk.actions.mapNotNull {
            // Actions with no mapping here are dropped. Only the editor-inserting actions get the
            // collector's scope, so dispose cancels their work.
            when (it) {
              CodeBlockAction.INSERT_AT_CURSOR -> ChunkAction.InsertAtCursor(chunk, scope)
              CodeBlockAction.NEW_FILE -> ChunkAction.InsertIntoNewFile(chunk, scope)
              CodeBlockAction.SCRATCH_FILE -> ChunkAction.ScratchFile(chunk, scope)
              CodeBlockAction.INSERT_MANIFEST -> ChunkAction.InsertManifest(chunk)
              CodeBlockAction.INSERT_RESOURCES -> ChunkAction.InsertResources(chunk)
              CodeBlockAction.ADD_DEPENDENCIES -> ChunkAction.InsertDependencies(chunk)
              else -> null
            }
          },
          messageId,
          chunk.metadata,
        )
      is SmlConversation.BlockedCodeChunk ->
        ComposeChunk.BlockedCode(
          messageId,
          chunk.metadata,
        )

      is SmlConversation.ErrorChunk ->
        ComposeChunk.Error(
          chunk.text,
          markdownProcessor.processMarkdownDocument(chunk.text),
          messageId,
          chunk.metadata,
          chunk.error,
        )
      is SmlConversation.CitationsChunk ->
        ComposeChunk.Citations(
          messageId,
          chunk.metadata,
          chunk.citations,
        )
      else -> {
        // Unknown chunk kinds are logged and dropped; callers append nothing for null.
        logger.error("[MSG $messageId] Cannot process chunk: $chunk")
        null
      }
    }

  private fun onCompleteMessage() {
    val state = currentState
    if (state !is InterpreterState.ReceivingResponse) {
      logger.error("Received a message completion event while not receiving a message")
      // Even without an active response the state is reset to Idle, so a stray completion cannot
      // leave the collector busy.
      currentState = InterpreterState.Idle
      return
    }

    val messageId = state.message.id
    logger.info("Message completion received for message $messageId")

    // If the last chunk carries metadata other than `NONE`, offer feedback for the message.
    state.message.chunks.lastOrNull()?.metadata?.also {
      if (it != SmlMetadata.NONE) {
        state.message.feedbackModel.value = MessageFeedbackModel.createInstance(it)
      }
    }

    // The message is marked done before going Idle, so busy only turns false after inProgress is
    // false.
    state.markCompleted()
    // Now we wait until we receive a new "query sent" message.
    currentState = InterpreterState.Idle
  }

  override fun dispose() {
    // Cancelling closes the channel for sending, so isCollecting becomes false; the scope cancel
    // stops work launched by chunk actions.
    messagesChannel.cancel(CancellationException("Disposing..."))
    scope.cancel("Disposing")
  }

  /**
   * A sealed interface representing the application's state workflow (which states it can be in and
   * what that "means").
   */
  sealed interface InterpreterState {
    /**
     * In this state, we do not expect the user to receive any response chunks (and if we do receive
     * chunks, they are dropped), message emission ceases, and we enter the normal "wait for the
     * user to push a button" loop.
     */
    object Idle : InterpreterState

    /**
     * In this state, should we receive any response chunks, they get added to the current message
     * object instance.
     */
    data class ReceivingResponse(val message: ComposeMessage.BotResponse) : InterpreterState {

      fun appendChunk(chunk: ComposeChunk) {
        message.chunks += chunk
      }

      fun appendVerifiedChunk(chunk: ComposeChunk) {
        message.verifiedResponseChunks += chunk
      }

      fun markCompleted() {
        message.inProgress.value = false
      }
    }
  }
}
