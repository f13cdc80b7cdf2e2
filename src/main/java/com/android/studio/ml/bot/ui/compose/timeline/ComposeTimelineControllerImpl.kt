/*
 * Keeps the Compose timeline state for one project. A collector turns conversation events into
 * ComposeMessage items, which are appended on the EDT to a snapshot list, and publish folds every
 * change into a new TimelineState. At start the stored history is replayed before the live
 * conversationFlow is followed, and the first publish after the replay asks for the appearance
 * animation. Typed queries go through the command interpreter first and then either to the model
 * or, for locally answered commands, straight into the conversation together with their answer.
 * The scope and collector live until dispose, which the parent disposable triggers.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.commands.Environment
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Drives the Compose timeline: replays the conversation and follows [BotModel.conversationFlow]
 * through a [SmlConversationCollector], runs slash commands and sends the rest to the model.
 */
internal class ComposeTimelineControllerImpl(
  override val project: Project,
  parentDisposable: Disposable,
  private val botModel: BotModel = service(),
  private val settings: StudioBotAppSettings = service(),
  private val querySubmitter: QuerySubmitter = QuerySubmitterImpl(project, botModel),
  private val attachmentPreparer: QueryAttachmentPreparer = OptimizingQueryAttachmentPreparer(),
) : ComposeTimelineController, Disposable {
  /**
   * With a SupervisorJob, a failure in one launched coroutine does not cancel the others. Default
   * is the base dispatcher, and UI work switches to the EDT explicitly.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Sml.ComposeTimeline"))
  private val collector = SmlConversationCollector()
  /**
   * This snapshot list is shared with the UI through TimelineHistoryState.WithMessages, and it is
   * only mutated in coroutines dispatched on the EDT.
   */
  private val messages = mutableStateListOf<ComposeMessage>()
  /**
   * A single QueryBoxState lives for the whole controller. publish hands the same instance to
   * every Content state, so typed text and attachments survive republishing.
   */
  private val queryBox = QueryBoxState()
  private val scrollState = LazyListState()
  private val chunkActions = mutableSetOf<ChunkAction>()
  /**
   * The state stays Initializing until the first publish, which happens when a collector emits or
   * when the history replay finishes.
   */
  private val _timelineState = MutableStateFlow<TimelineState>(TimelineState.Initializing)

  override val timelineState: StateFlow<TimelineState> = _timelineState.asStateFlow()
  /**
   * Clearing is offered only while at least one message is shown.
   */
  override val canClearHistory: Boolean
    get() = messages.isNotEmpty()
  override val studioBotFlags: StudioBotFlags
    get() = ModelProvider.activeModelProvider().featureFlags()

  init {
    // Registering with the parent means the parent's disposal calls dispose below, and the
    // attachment preparer is then disposed as a child of this object.
    Disposer.register(parentDisposable, this)
    Disposer.register(this, attachmentPreparer)
    // The first three collectors run on the EDT because they mutate snapshot state read by
    // composition and touch scrollState.
    scope.launch(Dispatchers.EDT) { collector.newMessagesFlow.collect { messages += it; publish() } }
    scope.launch(Dispatchers.EDT) { collector.isBusyReceiving.collect { publish() } }
    scope.launch(Dispatchers.EDT) {
      botModel.historyCleared.collect {
        messages.clear()
        publish()
      }
    }
    // Every stored event is passed to the collector before conversationFlow is collected, so live
    // events are handled only after the replay.
    scope.launch {
      botModel.history.forEach { collector.onConversationEvent(it) }
      // animate = true makes the content fade in once after the replay. Later publishes pass null
      // and keep the previous flag.
      publish(animate = true)
      botModel.conversationFlow.collect { collector.onConversationEvent(it) }
    }
  }

  /**
   * Rebuilds the whole state on each call. The history popup entries are reloaded from settings,
   * and the empty or message view is chosen by whether any message exists.
   */
  private fun publish(animate: Boolean? = null) {
    queryBox.history.clear()
    // Stored history entries without a query are skipped.
    settings.queryHistory.mapNotNull { it.query }.forEach { queryBox.history += QueryBoxState.HistoryEntry(it) }
    // The empty view gets a freshly shuffled set of sample queries, so the suggestions can change
    // on every publish while no message exists.
    val history =
      if (messages.isEmpty()) TimelineHistoryState.Empty(Authenticator.current().authenticationState, sampleQueries())
      else TimelineHistoryState.WithMessages(messages, scrollState)
    // animateAppearance is taken from the explicit argument, else from the previous Content's
    // flag, else true. For example, a collector publish before the replay ends sees Initializing
    // and gets true, and after appearanceAnimationCompleted the flag stays false.
    _timelineState.update { old ->
      TimelineState.Content(
        history,
        queryBox,
        animate ?: (old as? TimelineState.Content)?.animateAppearance ?: true,
        collector.isBusyReceiving.value,
      )
    }
    // Every publish scrolls to the newest message; with 5 messages, for example, it scrolls to
    // index 4.
    if (messages.isNotEmpty()) scope.launch(Dispatchers.EDT) { scrollState.scrollToItem(messages.lastIndex) }
  }

  /**
   * Takes four random suggestions, or all of them if the provider has fewer.
   */
  private fun sampleQueries() = ProductBrandingProvider.getInstance().sampleQueries.shuffled().take(4)

  override fun submitUserQuery() {
    // Only trailing whitespace is removed, so leading indentation reaches the interpreter.
    val query = queryBox.text.value.trimEnd()
    // When the input is blank or an answer is still streaming, the box is left untouched and
    // nothing is sent.
    if (query.isBlank() || collector.isBusyReceiving.value) return
    // The attachments are copied before the box is cleared, because clear() empties the same list.
    // The box empties right away, before the interpreter runs.
    val attachments = queryBox.attachments.toList()
    queryBox.text.value = ""
    queryBox.attachments.clear()
    scope.launch {
      val result = CommandInterpreter.getInstance().execute(query, Environment(project, settings.queryHistory, Dispatchers.EDT))
      // On NullOutput, nothing is saved to the query history and nothing is sent.
      if (result == InterpreterResult.NullOutput) return@launch
      settings.saveQueryInHistory(result.processedQuery)
      // When the processed query equals the typed text with its leading whitespace trimmed, the
      // typed text is sent as typed; for example, "  hi" with processed "hi" sends "  hi".
      when (result) {
        // The typed text goes to the model unless the interpreter replaced it (`!n` recalls a past query).
        is InterpreterResult.AskModel ->
          querySubmitter.submitUserQuery(query.takeIf { it.trim() == result.processedQuery } ?: result.processedQuery, attachmentPreparer.prepareForUpload(attachments))
        is InterpreterResult.LocallyExecuted -> querySubmitter.submitUserQueryWithAnswer(result.processedQuery, result.status, result.response)
        else -> thisLogger().warn("Unhandled local result: $result")
      }
    }
  }

  override fun submitExternalQuery(prompt: Prompt, displayText: String) {
    // External prompts are saved to the query history under their display text, not the prompt.
    settings.saveQueryInHistory(displayText)
    scope.launch { querySubmitter.submitExternalQuery(prompt, displayText) }
  }

  /**
   * Opens a modal Swing dialog with no parent component, so like any Swing dialog it has to be
   * called on the EDT.
   */
  override fun attachFile() {
    val chooser = JFileChooser().apply {
      fileFilter = FileNameExtensionFilter("Image files", *ImageAttachment.SupportedImageTypes.extensions.toTypedArray())
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return
    val path = chooser.selectedFile.toPath()
    // The attachment appears immediately in the Loading state. The file is read and decoded in the
    // background, and the same state object is then set to Loaded, or to Failed with the
    // exception.
    val painter = mutableStateOf<LoadablePainter>(LoadablePainter.Loading)
    queryBox.attachments += Attachment.Image(path, painter)
    scope.launch {
      painter.value =
        runCatching { Files.readAllBytes(path).let { LoadablePainter.Loaded(BitmapPainter(it.decodeToImageBitmap()), it) } }
          .getOrElse { LoadablePainter.Failed(it) }
    }
  }

  override fun appearanceAnimationCompleted() {
    // Only a Content state is changed; any other state is kept as it is.
    _timelineState.update { (it as? TimelineState.Content)?.copy(animateAppearance = false) ?: it }
  }

  override fun registerChunkActions(actions: List<ChunkAction>) {
    // The actions are kept in a set, so adding the same action twice stores it once and a single
    // unregister removes it.
    chunkActions += actions
  }

  override fun unregisterChunkActions(actions: List<ChunkAction>) {
    chunkActions -= actions.toSet()
  }

  override fun dispose() {
    // Cancelling the scope stops every collector and every pending image load launched above.
    Disposer.dispose(collector)
    scope.cancel()
  }
}
