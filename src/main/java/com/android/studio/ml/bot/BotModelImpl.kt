/*
 * Runs chat turns between the user and a language model, publishing every conversation item both
 * to a live shared flow for subscribers and to a conversation buffer that holds the history. A
 * turn always goes in the same order: the request, then parsed response chunks, then an optional
 * citations chunk, then an end-of-message marker. Errors are converted by the model provider's
 * error handler into error chunks and still end with an end-of-message marker. After a model
 * reply, Kotlin code blocks can be checked in a background task when the hallucination-detector
 * flag is on.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.aida.docstringToCodeBlock
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.makeSmlConversationRequest
import com.android.studio.ml.util.applicationScope
import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Each emit into the conversation flow is paired with addEntry on the buffer, so live subscribers
 * and the stored history see the same sequence of items.
 */
@VisibleForTesting
internal class BotModelImpl(
  private val conversationBuffer: ConversationBuffer = newPersistedBuffer(scope = applicationScope),
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BotModel {
  private val logger = Logger.getInstance(BotModelImpl::class.java)

  /**
   * Holds the time in milliseconds of the most recent clear, and stays null until the first clear.
   */
  private val _historyCleared = MutableStateFlow<Long?>(null)

  /**
   * Built with no replay and no extra buffer, so emit suspends until every current subscriber has
   * taken the item; items sent with no subscriber are not replayed, but the buffer still stores
   * them.
   */
  private val _conversationFlow = MutableSharedFlow<SmlConversation>()

  override val conversationFlow: SharedFlow<SmlConversation> = this._conversationFlow.asSharedFlow()

  override val history: List<SmlConversation>
    get() = conversationBuffer.state.value

  /**
   * Drops the initial null and maps each timestamp to Unit; because the source is a StateFlow, a
   * new subscriber gets Unit at once if a clear has already happened.
   */
  override val historyCleared
    get() = this._historyCleared.mapNotNull { if(it != null) {Unit} else null }

  /**
   * Missing metadata is reported as SmlMetadata.NONE, and the third duration is always zero.
   */
  private fun reportChatCompletion(metadata: SmlMetadata?, elapsed: Duration) {
    MetricsReporter.getInstance()
      .logChatBotEvent(ChatBotEvent.BotResponse(metadata ?: SmlMetadata.NONE, elapsed, Duration.ZERO))
  }

  private fun reportChatError(metadata: SmlMetadata?, t: Throwable) {
    MetricsReporter.getInstance()
      .logChatBotEvent(ChatBotEvent.BotResponseError(metadata ?: SmlMetadata.NONE, t))
  }

  /**
   * If the provider's error handler returns null for this exception, nothing is emitted or stored
   * and the failure shows only through metric reporting by the caller.
   */
  private suspend fun emitError(e:Throwable, modelProvider: ModelProvider) {
    val modelError = modelProvider.errorHandler.convertExceptionToModelError(e)
    if(modelError != null) {
      val errorChunk = SmlConversation.ErrorChunk(modelError, SmlMetadata.NONE)
      _conversationFlow.emit(errorChunk)
      conversationBuffer.addEntry(errorChunk)
    }
  }

  override suspend fun converseAndPersist(
    query: String,
    project: Project,
    modelProvider: ModelProvider,
    botCodeParser: BotCodeParser,
    verifiedResponseHandler: VerifiedResponseHandler?,
    attachments: List<Attachment>,
  ) {
    // When the prompt cannot be built because of AiExcludeException, no request entry is written;
    // the turn holds only the optional error chunk and an end-of-message marker.
    val prompt = try {
      makePrompt(project, query, attachments)
    } catch(e: AiExcludeException) {
      emitError(e, modelProvider)
      reportChatError(metadata=null, e)
      SmlConversation.EndOfMessage(SmlMetadata.NONE).let {
        _conversationFlow.emit(it)
        conversationBuffer.addEntry(it)
      }
      return
    }
    // Forwards the raw query as the display text, with isMarkdown set to false.
    converseAndPersist(prompt = prompt,
      modelProvider = modelProvider,
      botCodeParser = botCodeParser,
      isMarkdown = false,
      verifiedResponseHandler = verifiedResponseHandler,
      displayText = query)
  }

  override suspend fun converseAndPersist(
    prompt: Prompt,
    modelProvider: ModelProvider,
    botCodeParser: BotCodeParser,
    isMarkdown: Boolean,
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String,
  ) =
    withContext(ioDispatcher) {
      // key for reporting
      var metadata: SmlMetadata? = null
      // Monotonic start mark, so the completion time reported later does not depend on wall-clock
      // changes.
      val start = TimeSource.Monotonic.markNow()

      logger.debug("Emitting user query into the flow...")
      // The request is published and stored before the model is called, so it always comes before
      // any response chunk.
      val request = makeSmlConversationRequest(prompt, displayText, isMarkdown)
      _conversationFlow.emit(request)
      conversationBuffer.addEntry(request)

      logger.debug("Sending query to the model...")
      // A linked set drops citations repeated across chunks and keeps them in the order first
      // seen.
      val citationsSet = linkedSetOf<Citation>()
      // This try covers only building the flow and any error thrown synchronously by
      // generateContent or config; errors raised while the flow is collected are handled by the
      // catch operator further down.
      val llmFlow =
        try {
          modelProvider.model
            .generateContent(
              prompt,
              GenerationConfig(
                maxOutputTokens = modelProvider.model.config().outputTokenLimit,
              ),
            )
            .onEach { if (it is Content.TextContent) citationsSet.addAll(it.citations) }

            // Additional processing
            .chunkMarkdown()
            .bufferParagraphs()
            .filterIsInstance<Content.TextContent>()
            .map {
              // Metadata is taken from the first text chunk whose SML_METADATA entry is an
              // SmlMetadata; the safe cast yields null for a missing or mistyped entry, so later
              // chunks keep trying until one matches.
              if(metadata == null) {
                metadata = it.metadata["SML_METADATA"] as? SmlMetadata
              }
              it.parseToChunk(botCodeParser)
            }
        } catch (t: Throwable) {
          emitError(t, modelProvider)
          reportChatError(metadata, t)
          SmlConversation.EndOfMessage(SmlMetadata.NONE).let {
            _conversationFlow.emit(it)
            conversationBuffer.addEntry(it)
          }
          // rethrow control-flow exceptions - we don't need to do anymore work
          if(t is ControlFlowException) {
            // Control-flow exceptions are rethrown after the error and end-of-message marker have
            // been published; all other failures just end the turn.
            throw t
          }
          return@withContext
        }

      logger.debug("Checking verified answers...")
      // Cold flow that emits at most one chunk, and only when a handler is present and its
      // getReply returns a non-null answer for the display text.
      val verifiedAnswerFlow =
        flow {
          // Emit verified answer if exists
          verifiedResponseHandler?.getReply(displayText)?.let { answer ->
            val verifiedMessageChunk = Content.TextContent(
              text = answer,
              metadata = mapOf("IS_VERIFIED_RESPONSE" to true)
            )
            emit(verifiedMessageChunk.parseToChunk(botCodeParser))
          }
        }

      val responseChunks = mutableListOf<SmlConversation.ResponseChunk>()
      // merge collects both flows concurrently, so the verified chunk may arrive before, between
      // or after model chunks.
      merge(llmFlow, verifiedAnswerFlow)
        .onCompletion { throwable ->
          if(throwable == null) {
            // On success the elapsed time since start is reported; on failure the error is
            // reported here and then turned into an error chunk by the catch below.
            reportChatCompletion(metadata, start.elapsedNow())
          } else {
            reportChatError(metadata, throwable)
          }
        }
        .docstringToCodeBlock()
        // This handles upstream exceptions only. Not downstream (i.e. collection of this flow).
        .catch { exception ->
          emitError(exception, modelProvider)
        }
        .collect {
          // Update conversationFlow and history, if chunk processing didn't fail.
          val className = it.javaClass.simpleName ?: "[none]"
          logger.debug("Received chunk, parsed into block of type $className")
          // Kept for the hallucination detector and for building the end-of-message marker.
          responseChunks.add(it)
          _conversationFlow.emit(it)
          conversationBuffer.addEntry(it)
        }

      // Add citations when exists
      if (citationsSet.isNotEmpty()) {
        // Citations go after every response chunk and use the captured metadata, or NONE if no
        // chunk supplied any.
        val citationsChunk =
          SmlConversation.CitationsChunk(citationsSet.toList(), metadata ?: SmlMetadata.NONE)
        _conversationFlow.emit(citationsChunk)
        conversationBuffer.addEntry(citationsChunk)
      }

      // Runs after collection, so the detector sees the complete list of chunks.
      if(StudioBotFlags.isHallucinationDetectorEnabled()) {
        runHallucinationDetector(botCodeParser.project, responseChunks)
      }

      // Add the EOM after all chunks have been collected.
      val eom = createEndOfMessage(responseChunks)
      _conversationFlow.emit(eom)
      conversationBuffer.addEntry(eom)
    }

  /**
   * Stores a turn with no model call: the request, one response chunk built by the factory, and an
   * end-of-message marker with no chunks, in that order.
   */
  override suspend fun converseAndPersist(
    query: String,
    response: String,
    responseChunkFactory: () -> SmlConversation.ResponseChunk,
  ) {
    val req = SmlConversation.Request(query)
    // The log text is limited to 250 characters so that long queries do not flood the log.
    logger.debug("Emitting user query into the flow... ${req.toString().take(250)}")
    _conversationFlow.emit(req)
    conversationBuffer.addEntry(req)

    val resp = responseChunkFactory()
    logger.debug("Emitting local response into the flow... ${resp.toString().take(250)}")
    _conversationFlow.emit(resp)
    conversationBuffer.addEntry(resp)

    val eom = SmlConversation.EndOfMessage(SmlMetadata.NONE, emptyList(), null)
    logger.debug("Emitting EOM into the flow... $eom")
    _conversationFlow.emit(eom)
    conversationBuffer.addEntry(eom)
  }

  override fun clearHistory() {
    conversationBuffer.clear()
    // A StateFlow's tryEmit always succeeds, and the new timestamp is what wakes historyCleared
    // subscribers.
    this._historyCleared.tryEmit(System.currentTimeMillis())
  }

  /**
   * Returns at once when there are no Kotlin code chunks or they hold no fragments, so no
   * background task is started.
   */
  override fun runHallucinationDetector(project: Project, responseChunks: List<SmlConversation.ResponseChunk>) {
    // Check the Kotlin code of the response for hallucinations in the background.
    val kotlinCodeBlocks =
      responseChunks.filterIsInstance(SmlConversation.CodeChunk::class.java).filter {
        it.language == MimeType.KOTLIN
      }
    if (kotlinCodeBlocks.isEmpty()) {
      return
    }
    val fragments = kotlinCodeBlocks.flatMap { it.fragments }
    if (fragments.isEmpty()) {
      return
    }
    // partition keeps relative order, so imports come first and each group keeps its original
    // order, e.g. [code A, imports, code B] becomes [imports, code A, code B].
    val (imports, others) = fragments.partition { it.type == CodeFragmentType.IMPORTS }
    val orderedFragments = imports + others

    val combinedCodeBlock = kotlinCodeBlocks.joinToString("\n") { it.text }

    // Runs as a cancellable background task with its own progress indicator, so this method
    // returns without waiting for the check.
    ProgressManager.getInstance()
      .runProcessWithProgressAsynchronously(
        object : Task.Backgroundable(project, "Hallucination detector", true) {
          override fun run(indicator: ProgressIndicator) {
            // When no plugin services are available, the check is skipped silently.
            val services = AndroidPluginServices.current() ?: return
            // responseChunks is not empty here because at least one Kotlin code chunk passed the
            // earlier checks, so first() has an element to return.
            services.computeAndLogHallucinations(
              project = project,
              fragments = orderedFragments,
              originalAnswer = combinedCodeBlock,
              language = MimeType.KOTLIN,
              metadata = responseChunks.first().metadata,
            )
          }
        },
        ProgressIndicatorBase(),
      )
  }

}
