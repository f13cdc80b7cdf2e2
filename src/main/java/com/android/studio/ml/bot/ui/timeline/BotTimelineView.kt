package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.getTextEditor
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.KeyStroke
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.HTMLEditorKit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/** A query typed (or clicked) in the Swing timeline, with its attachments. */
data class BotTimelineQuery(val query: String, val attachments: List<Attachment> = emptyList())

/** The Swing timeline as its controller sees it: queries come out, [TimelineUiCommand]s go in. */
class BotTimelineView private constructor(
  project: Project,
  parentDisposable: Disposable,
  settings: StudioBotAppSettings,
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Sml.TimelineView"))
  // Buffered until the panel collects them: commands sent while it starts (the history) are kept.
  private val commands = Channel<TimelineUiCommand>(Channel.UNLIMITED)
  private val busy = MutableStateFlow(false)
  private val queries = MutableSharedFlow<BotTimelineQuery>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  private val disposable = Disposer.newDisposable().also { Disposer.register(parentDisposable, it) }

  val onUserQuerySubmit: Flow<BotTimelineQuery> = queries

  val component: JComponent =
    TimelinePanel(project, disposable, scope, settings, commands.receiveAsFlow(), busy) { queries.tryEmit(it) }

  init {
    Disposer.register(disposable) { scope.cancel() }
  }

  fun sendCommand(command: TimelineUiCommand) {
    commands.trySend(command)
  }

  fun setBusy(busy: Boolean) {
    this.busy.value = busy
  }

  fun onNavigateAway() {
    Disposer.dispose(disposable)
  }

  companion object {
    fun create(project: Project, parentDisposable: Disposable, settings: StudioBotAppSettings) =
      BotTimelineView(project, parentDisposable, settings)
  }
}

/** Markdown of the model's answers to the HTML the Swing timeline shows. */
class MarkdownConverter {
  private val parser = Parser.builder().build()
  private val renderer = HtmlRenderer.builder().escapeHtml(true).build()

  fun mdToHtml(markdown: String): String = "<html><body>" + renderer.render(parser.parse(markdown)) + "</body></html>"
}

/** A banner at the top of the timeline; [onDismiss] runs when the user closes it. */
data class TimelineBanner(
  val text: String,
  val actions: List<AnAction>,
  val severity: Severity,
  val isSticky: Boolean = false,
  val onDismiss: (() -> Unit)? = null,
) {
  enum class Severity {
    INFORMATION,
    NOTICE,
    WARNING,
    ERROR,
  }
}

/** Read-only HTML text that can be selected and copied; links open in the browser. */
class SelectableTextPane(onCopyWithoutSelection: () -> Unit = {}) : JEditorPane() {
  init {
    editorKit = HTMLEditorKit()
    isEditable = false
    isOpaque = false
    putClientProperty(HONOR_DISPLAY_PROPERTIES, true)
    addHyperlinkListener { e ->
      if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) e.url?.let { BrowserUtil.browse(it.toString()) }
    }
    // Copy with nothing selected copies the whole text and tells the owner.
    val copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx)
    registerKeyboardAction({
      val text = if (selectedText.isNullOrEmpty()) { onCopyWithoutSelection(); document.getText(0, document.length) } else selectedText
      Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }, copy, WHEN_FOCUSED)
  }
}

/** Marks where long words (URLs, paths) may wrap: the marker becomes `<wbr>` in HTML. */
object BreakMarkerInserter {
  const val MARKER = "%%%%%break-goes-here%%%%%"
  private const val MAX_RUN = 20
  private val longToken = Regex("\\S{${MAX_RUN + 1},}")

  fun insertBreakMarkersInLongTokens(text: String): String =
    longToken.replace(text) { match -> match.value.chunked(MAX_RUN).joinToString(MARKER) }
}

/** A clickable text label (a sample query of the empty timeline). */
class LinkLabel(text: String) : JLabel(text) {
  init {
    cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
    foreground = com.android.studio.ml.bot.ui.StudioBotUi.Colors.Timeline.LinkLabel.foreground()
  }
}

/** An event for running [action] outside of any component (a banner's dismiss). */
fun getActionEvent(action: AnAction): AnActionEvent =
  AnActionEvent.createFromDataContext("StudioBotTimeline", action.templatePresentation.clone(), DataManager.getInstance().getDataContext(null))

/**
 * The merge action for a code block is offered while an editor has a selection (the code the
 * question was about): merging replaces the selection with the block, or, for documentation only,
 * puts the block's leading comment above it.
 */
fun SmlConversation.CodeChunk.getCodeMergerIfShouldShowMergeAction(): ChunkAction.CodeMerger? =
  ChunkAction.CodeMerger { project, chunk, docsOnly ->
    val editor = getTextEditor(project) ?: return@CodeMerger
    val selection = editor.selectionModel
    if (!selection.hasSelection()) return@CodeMerger
    val code = chunk.text.trimIndent()
    WriteCommandAction.runWriteCommandAction(project) {
      if (docsOnly) {
        val docs = Regex("^\\s*/\\*\\*.*?\\*/\\s*", RegexOption.DOT_MATCHES_ALL).find(code)?.value ?: return@runWriteCommandAction
        editor.document.replaceString(selection.selectionStart, selection.selectionStart, docs)
      } else {
        editor.document.replaceString(selection.selectionStart, selection.selectionEnd, code)
      }
    }
  }.takeIf { text.isNotBlank() }
