package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.Message
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.commands.Environment
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.verified.LocalVerifiedResponseHandler
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.cancelOnDispose
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main controller responsible for sending and receiving messages between the Bot UI and the
 * backend.
 *
 * @param project The parent Project
 * @param scope The main controller will run the coroutines which drive the conversation.
 * @param parentDisposable Parent disposable. The conversation listener is cancelled when this
 *   parent component is disposed.
 * @param settings Manages the configuration of the bot, e.g. the query history.
 * @param ioDispatcher CoroutineDispatcher used to listen to conversation events.
 * @param defaultDispatcher Shared dispatcher for general background usage.
 * @param edtDispatcher CoroutineDispatcher bound to the EDT
 * @param botModel Manages the state of the conversation: holds conversation messages and back &
 *   forth API calls with the selected model provider.
 */
class BotTimelineController internal constructor(
  private val project: Project,
  parentDisposable: Disposable,
  private val scope: CoroutineScope,
  private val settings: StudioBotAppSettings,
  private val queryAttachmentPreparer: QueryAttachmentPreparer,
  ioDispatcher: CoroutineContext = Dispatchers.IO,
  private val defaultDispatcher: CoroutineContext = Dispatchers.Default,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val botModel: BotModel = service(),
  val view: BotTimelineView = BotTimelineView.create(project, parentDisposable, settings),
) {
  private val logger = thisLogger()

  private val converter = MarkdownConverter()
  private val messageIdGenerator = AtomicLong(0L)

  // History of visible messages, newest ones at the end.
  private val visibleMessageIds: Queue<Long> = LinkedList()

  private val verifiedResponseHandler = LocalVerifiedResponseHandler(project)

  val isTimelineEmpty
    get() = visibleMessageIds.isEmpty()

  init {
    scope.launch(defaultDispatcher) {
      view.onUserQuerySubmit.collect { newQuery ->
        logger.debug("Received user query: $newQuery")
        try {
          sendUserMessageToBot(newQuery)
        } catch (e: Exception) {
          // ControlFlowException must reach the platform unlogged, and a cancellation must end the
          // collector, so both are rethrown. Any other failure is logged, and the collector keeps
          // serving later queries.
          if (e is ControlFlowException || e is CancellationException) throw e

          logger.error("Query resulted in error:\n$newQuery", e)
        }
      }
    }

    // This collector stops when parentDisposable is disposed, even if the scope is still active.
    scope
      .launch(ioDispatcher) { listenToConversationEvents() }
      .cancelOnDispose(parentDisposable)

    botModel.historyCleared
      .onEach {
        logger.debug("Clearing history (visible messages count: ${visibleMessageIds.size})")
        // The ids are cleared after the view is told to clear. A later purge therefore never
        // removes messages that are already gone. The lock keeps this apart from displayMessage,
        // which runs on another thread.
        synchronized(visibleMessageIds) {
          view.sendCommand(TimelineUiCommand.ClearMessages)
          visibleMessageIds.clear()
        }
      }
      .flowOn(edtDispatcher)
      .launchIn(scope)

    val toolwindowService = project.service<BotToolWindowService>()
    with(toolwindowService) {
      sendQueryRequests
        .filterNotNull()
        .distinctUntilChangedBy { it.timestamp }
        .onEach { sendExternalMessageToBot(it.prompt, it.displayText, it.timestamp) }
        .flowOn(edtDispatcher)
        .launchIn(scope)
    }

    ModelProvider.activeModelProvider()
      .licensingIssue
      .onEach { licensingState ->
        view.sendCommand(
          if (licensingState == null) TimelineUiCommand.HideTopBanner
          else TimelineUiCommand.ShowTopBanner(bannerFromLicenseIssue(licensingState))
        )
      }
      .flowOn(edtDispatcher)
      .launchIn(scope)

    StudioBotSettingsNotificationService.getInstance().addListener(parentDisposable) {
      // The query bar is enabled only while the active provider is Ready. This is checked again on
      // every settings notification.
      val shouldBeEnabled = ModelProvider.activeModelProvider().state is ModelProvider.State.Ready
      if (shouldBeEnabled) {
        view.sendCommand(TimelineUiCommand.EnableQueryBar)
      } else {
        view.sendCommand(TimelineUiCommand.DisableQueryBar)
      }
    }

    // The preparer is disposed together with the parent.
    Disposer.register(parentDisposable, queryAttachmentPreparer)
  }

  private suspend fun sendExternalMessageToBot(prompt: Prompt, displayText: String, timestamp: Long) {
    val fullQueryText = prompt.messages.joinToString("\n") { it.queryString() }

    logger.debug(
      buildString {
        appendLine("Received send query request at $timestamp:")
        // Only the first 250 characters are logged; the raw query is logged in full only when it
        // differs from the display text.
        append(displayText.take(250))
        if (fullQueryText != displayText) {
          appendLine()
          appendLine("Raw query:")
          append(fullQueryText)
        }
      }
    )

    // History stores the display text, not the full prompt.
    settings.saveQueryInHistory(displayText)
    botModel.converseAndPersist(
      prompt,
      ModelProvider.activeModelProvider(),
      BotCodeParser.create(project, displayText, true),
      true,
      displayText = displayText,
    )
  }

  // ============================================================================================ |
  //  User Query -> MessageChunks displayed to the user
  // ============================================================================================ |

  /** Handles user query logic, e.g. dispatching to a local command or to the bot. */
  private suspend fun sendUserMessageToBot(botTimelineQuery: BotTimelineQuery) {
    val originalQuery = botTimelineQuery.query
    val trimmedQuery = originalQuery.trimEnd()
    logger.debug("Trying to process user query as local command...")
    val localResult = processLocalCommand(trimmedQuery)
    // NullOutput means the interpreter handled the whole query, so nothing is saved to history or
    // sent to the model.
    if (localResult == InterpreterResult.NullOutput) {
      logger.info("Query fully consumed as local command: $originalQuery")
      return
    }
    logger.debug("Query not fully consumed yet. Result: $localResult")

    val processedQuery = localResult.processedQuery
    settings.saveQueryInHistory(processedQuery)

    when (localResult) {
      is InterpreterResult.AskModel -> {
        // The model receives the text the user typed, minus trailing whitespace, or the query that
        // `!n` recalls. The code parser and the history get the interpreter's processed query.
        val processedOriginalQuery = originalQuery.trimEnd().takeIf { it.trim() == localResult.processedQuery } ?: localResult.processedQuery
        val modelProvider = ModelProvider.activeModelProvider()

        botModel.converseAndPersist(
          processedOriginalQuery,
          project,
          modelProvider,
          BotCodeParser.create(project, localResult.processedQuery),
          verifiedResponseHandler,
          queryAttachmentPreparer.prepareForUpload(botTimelineQuery.attachments),
        )
      }

      is InterpreterResult.LocallyExecuted -> {
        val text = localResult.response
        // A blank local result adds nothing to the timeline, but the processed query is already
        // saved in history.
        if (text.isNotBlank()) {
          val severity = localResult.status.toSeverity()
          val conversationFactory: () -> SmlConversation.ResponseChunk =
            when (severity) {
              // A null severity means plain command output; any severity turns the output into an
              // error chunk.
              null -> { { SmlConversation.TextChunk(text, SmlMetadata.NONE, false, emptyList()) } }
              else -> {
                { SmlConversation.ErrorChunk(ModelError.SlashCommandError(text, severity), SmlMetadata.NONE) }
              }
            }

          logger.debug("Locally executed:\n$originalQuery")
          botModel.converseAndPersist(processedQuery, text, conversationFactory)
        }
      }

      else -> error("Unhandled local result: $localResult")
    }
  }

  private suspend fun processLocalCommand(prompt: String) =
    CommandInterpreter.getInstance().execute(prompt, Environment(project, settings.queryHistory, edtDispatcher))

  /**
   * Collects the conversation history (first), then the latest incoming model events. Converts the
   * received events into [Message]s and updates the UI with them.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  private suspend fun listenToConversationEvents() {
    // Controller state
    var messageId = -1L
    var lastMessageMetadata: SmlMetadata? = null

    var isReceivingMessage = false
    // This is a StateFlow so that waiting events resume when loading finishes.
    val isLoadingHistory = MutableStateFlow(true)
    var hasError = false

    fun displayResponseAndSetId() {
      isReceivingMessage = true
      val botResponseMessage = createBotResponse()
      messageId = botResponseMessage.id
      displayMessage(botResponseMessage)
      // Each new response shows progress until its EndOfMessage turns it off.
      view.sendCommand(TimelineUiCommand.ToggleProgressOnMessage(messageId, isInProgress = true))
    }

    suspend fun processModelEvent(event: SmlConversation) {
      logger.debug("Received ${if (isLoadingHistory.value) "history" else "model"} event: $event")
      when (event) {
        is SmlConversation.Request -> {
          val message = createUserQuestionMessageFrom(event)
          displayMessage(message)
          displayResponseAndSetId()
        }
        is SmlConversation.EndOfMessage -> {
          // Bot stops responding to this query.
          if (messageId == -1L) return

          view.sendCommand(
            TimelineUiCommand.ToggleProgressOnMessage(messageId, isInProgress = false)
          )

          // End-of-message actions are built on the EDT, unlike the other chunks.
          withContext(edtDispatcher) { processEndOfMessage(event, messageId) }

          lastMessageMetadata?.let {
            val messageFeedback = MessageFeedbackModel.createInstance(it)
            // hasError stays set from any ErrorChunk until the end of the message. One error hides
            // feedback for the whole response. A response with no chunks has no metadata, so it
            // gets no feedback either.
            if (!hasError) {
              // Feedback is only offered for responses without errors
              view.sendCommand(
                TimelineUiCommand.ShowFeedbackOnMessage(messageId, messageFeedback)
              )
            }
          }

          // Model event processed!
          isReceivingMessage = false

          // Identifiers
          messageId = -1

          // States
          lastMessageMetadata = null
          hasError = false
        }
        is SmlConversation.ResponseChunk -> {
          // A chunk that arrives with no preceding Request still gets its own response message.
          if (messageId == -1L) {
            // No response message is open yet: start a new one.
            displayResponseAndSetId()
          }
          processResponseChunk(event, messageId)
          if (event is SmlConversation.ErrorChunk) hasError = true
          lastMessageMetadata = event.metadata
        }
      }

      // The bar stays busy while history loads or while a response is open.
      view.setBusy(busy = isLoadingHistory.value || isReceivingMessage)
    }

    // History first, emit incoming model events afterwards
    botModel.conversationFlow
      .onEach { event -> logger.debug("Conversation event: ${event.toString().take(250)}") }
      .mapLatest { event ->
        logger.debug(
          "Event incoming, should skip emit? ${isLoadingHistory.value}. ${event.toString().take(250)}"
        )
        // While history loads, every live event waits for the flag to turn false, and a newer event
        // cancels the one that waits. So only the most recent event seen during loading is
        // processed; earlier ones are not replayed. Once loaded, each event passes at once, in order.
        isLoadingHistory.first { !it }
        event
      }
      .buffer(Channel.UNLIMITED)
      .onEach { event -> processModelEvent(event) }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    logger.debug("Loading conversation history...")

    view.sendCommand(TimelineUiCommand.StartBatchUpdate)
    // History is replayed directly, not through the live pipeline, so history events come before
    // any live event. The flag must flip only after the replay, or live events could interleave
    // with history.
    botModel.history.forEach { event -> processModelEvent(event) }
    isLoadingHistory.emit(false)
    view.sendCommand(TimelineUiCommand.EndBatchUpdate)

    view.setBusy(false)

    logger.debug("Conversation history loaded, start accepting fresh queries")
  }

  /** Displays the actions attached to the end of a message, e.g. related topics and name suggestions. */
  private fun processEndOfMessage(entry: SmlConversation.EndOfMessage, messageId: Long) {
    createResponseChunkOrNull(entry, messageId)?.let { displayMessageChunk(it) }
  }

  /**
   * Sends a new response chunk to the view. An [IndexNotReadyException] raised while building the
   * chunk is logged instead of being propagated.
   */
  private fun processResponseChunk(entry: SmlConversation.ResponseChunk, messageId: Long) {
    try {
      val chunk = createResponseChunkOrNull(entry, messageId)
      if (chunk != null) displayMessageChunk(chunk)
    } catch (exception: IndexNotReadyException) {
      logger.error(exception)
    }
  }

  /** Factory for user questions. */
  private fun createUserQuestionMessageFrom(request: SmlConversation.Request): Message {
    // Questions and responses draw ids from one counter, so ids are unique and increasing across
    // both kinds of message.
    val messageId = messageIdGenerator.getAndIncrement()
    // Chunks generated from the input query to display in the timeline.
    val queryChunks =
      UserQueryProcessor.parseToHtml(request.text).map { html ->
        // Pre-processed chunk: converted to HTML to be displayed as text
        MessageChunk.TextMessageChunk(html, request.text, messageId)
      }

    return Message.UserQuestion(queryChunks, messageId, AvatarType.User, request.attachments)
  }

  /** Factory for bot responses. */
  private fun createBotResponse(): Message {
    val messageId = messageIdGenerator.getAndIncrement()
    return Message.BotResponse(
      emptyList(),
      AvatarType.Bot,
      messageId,
      emptyList(),
      LinkedHashSet(),
    )
  }

  /** Factory for MessageChunks. */
  private fun createResponseChunkOrNull(
    chunk: SmlConversation.ResponseChunk,
    messageId: Long,
  ): MessageChunk? =
    when (chunk) {
      is SmlConversation.TextChunk -> {
        MessageChunk.TextMessageChunk(
          converter.mdToHtml(chunk.text),
          chunk.text,
          messageId,
          chunk.metadata,
          chunk.verified,
          emptyList(),
        )
      }
      is SmlConversation.CodeChunk -> {
        // Only the displayed code has its common indentation removed; the actions receive the
        // untrimmed chunk.
        val trimmedModel = chunk.copy(chunk.text.trimIndent(), chunk.metadata)

        val injectActions =
          chunk.actions.mapNotNull {
            when (it) {
              (CodeBlockAction.INSERT_AT_CURSOR) -> ChunkAction.InsertAtCursor(chunk, scope)
              (CodeBlockAction.NEW_FILE) -> ChunkAction.InsertIntoNewFile(chunk, scope)
              (CodeBlockAction.SCRATCH_FILE) -> ChunkAction.ScratchFile(chunk, scope)
              (CodeBlockAction.INSERT_MANIFEST) -> ChunkAction.InsertManifest(chunk)
              (CodeBlockAction.INSERT_RESOURCES) -> ChunkAction.InsertResources(chunk)
              (CodeBlockAction.ADD_DEPENDENCIES) -> ChunkAction.InsertDependencies(chunk)
              (CodeBlockAction.MERGE_SUGGESTION) ->
                chunk.getCodeMergerIfShouldShowMergeAction()?.let { merger ->
                  ChunkAction.MergeSuggestion(chunk, merger)
                }
              (CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY) ->
                chunk.getCodeMergerIfShouldShowMergeAction()?.let { merger ->
                  ChunkAction.MergeSuggestion(chunk, merger, true)
                }
            }
          }
        MessageChunk.CodeMessageChunk(
          trimmedModel,
          injectActions,
          messageId,
          chunk.metadata,
        )
      }
      is SmlConversation.EndOfMessage -> {
        val eomActions = buildList {
          chunk.topics.forEach { add(ChunkAction.BrowseTopicAction(it.topic, it.url, chunk)) }
          // One action covers all name suggestions, added whenever the list is non-null.
          chunk.nameSuggestions?.let { add(ChunkAction.InsertNameSuggestions(chunk)) }
        }

        MessageChunk.ActionsMessageChunk(
          messageId,
          chunk.metadata,
          eomActions,
        )
          .takeIf { it.actions.isNotEmpty() }
      }
      is SmlConversation.CitationsChunk ->
        MessageChunk.CitationsMessageChunk(
          messageId = messageId,
          metadata = chunk.metadata,
          citations = chunk.citations,
        )
      is SmlConversation.BlockedCodeChunk ->
        MessageChunk.BlockedCodeMessageChunk(messageId = messageId, metadata = chunk.metadata)
      is SmlConversation.ErrorChunk ->
        MessageChunk.ErrorMessageChunk(
          converter.mdToHtml(chunk.text),
          chunk.text,
          messageId,
          chunk.metadata,
          chunk.error,
        )
    }

  /** Sends a [Message] to the view. */
  private fun displayMessage(message: Message) {
    // The id is enqueued before purging, so the cap counts the new message. With the default of
    // 16, the 17th message removes the oldest.
    synchronized(visibleMessageIds) {
      visibleMessageIds.offer(message.id)
      purgeOlderEntriesIfNeeded()
    }

    if (message is Message.BotResponse) {
      logger.info("New bot response #${message.id} (${message.chunks.size} chunks)\n${message.chunks}")
      // The response shell is appended without chunks, and each chunk then goes through the same
      // routing as streamed chunks.
      view.sendCommand(TimelineUiCommand.AppendMessage(message.copy(chunks = emptyList())))
      message.chunks.forEach { displayMessageChunk(it) }
    } else {
      logger.info("New user query #${message.id} (${message.chunks.size} chunks)\n${message.chunks}")
      view.sendCommand(TimelineUiCommand.AppendMessage(message))
    }
  }

  /** Sends a [MessageChunk] to the view. */
  private fun displayMessageChunk(chunk: MessageChunk) {
    val messageId = chunk.messageId
    logger.trace("Appending chunk to $messageId: $chunk")
    when {
      // A geolock error replaces the chunk with a dedicated error display instead of appending it.
      chunk is MessageChunk.ErrorMessageChunk && chunk.error == ModelError.Geolock ->
        view.sendCommand(TimelineUiCommand.DisplayGeolockError)
      chunk is MessageChunk.CitationsMessageChunk -> {
        // Empty citation lists add nothing to the message.
        if (chunk.citations.isNotEmpty()) {
          view.sendCommand(
            TimelineUiCommand.AppendCitationsToMessage(messageId = messageId, citations = chunk.citations)
          )
        }
      }
      // Verified text goes through a separate view command from other text.
      chunk is MessageChunk.TextMessageChunk && chunk.verified -> {
        view.sendCommand(TimelineUiCommand.AppendVerifiedChunkToMessage(messageId = messageId, chunk = chunk))
      }
      else -> view.sendCommand(TimelineUiCommand.AppendChunkToMessage(messageId, chunk))
    }
  }

  private fun purgeOlderEntriesIfNeeded(visibleMessagesCount: Int = 16) {
    while (visibleMessageIds.size > visibleMessagesCount) {
      val removedMessageId = visibleMessageIds.poll()
      // The message names 16 whatever limit was passed in.
      logger.debug("Dropping oldest message, with ID=$removedMessageId (size is ${visibleMessageIds.size + 1} > 16)")
      // The loop condition guarantees the queue is non-empty here, so poll returns an id.
      view.sendCommand(TimelineUiCommand.RemoveMessage(removedMessageId!!))
    }
  }

  /** Erases the query from the query bar. */
  fun clearQuery() {
    // This runs in the controller scope, so it does nothing after onNavigateAway has cancelled the
    // scope.
    scope.launch { view.sendCommand(TimelineUiCommand.ClearQuery) }
  }

  /** Cancels the main coroutine scope when navigating away from the controller and notifies the view. */
  fun onNavigateAway() {
    // Cancelling stops every collector launched in the scope, so the controller does not recover
    // afterwards.
    scope.cancel("Navigating away")
    view.onNavigateAway()
  }

  @Suppress("UnstableApiUsage")
  private fun bannerFromLicenseIssue(issue: ModelIssue): TimelineBanner {
    return when (issue) {
      is ModelIssue.LicensingIssue -> {
        val description = issue.description
        val link = issue.link

        val action = link?.let { object : AnAction(link.title) {
          override fun actionPerformed(e: AnActionEvent) = BrowserUtil.browse(link.url)
        }}

        TimelineBanner(
          description,
          listOfNotNull(action),
          when (issue.severity) {
            ModelError.Severity.Error -> TimelineBanner.Severity.ERROR
            ModelError.Severity.Warning -> TimelineBanner.Severity.WARNING
          },
          issue.severity == ModelError.Severity.Error,
        )
      }
      is ModelIssue.PrivacyNotice -> TimelineBanner(
        issue.text,
        issue.actions,
        TimelineBanner.Severity.NOTICE,
      ) { issue.onDismiss.actionPerformed(getActionEvent(issue.onDismiss)) }
    }
  }

  companion object {
    const val PROMPT_HISTORY_SIZE = 8
  }
}
