/*
 * Builds the Swing view of one chat message. MessagePanel has fixed regions (avatar, main chunks,
 * verified answer, citations, feedback). It is filled either at once by display or piece by piece
 * while a reply streams in, through the append methods, setInProgress and
 * onMessageReceptionCompleted. Each chunk becomes a ChunkPanel, and code chunks get a read-only
 * editor. The editor's file is recorded in a file-level weak map, so getOriginalCodeChunk can
 * later tell which code block a snippet file shows. CodeChunkTransferableData carries that block's
 * language along with copied text.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.Message
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.ui.HorizontalListLayout
import com.android.studio.ml.bot.ui.ProfilePicture
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.tools.idea.studiobot.AcceptedCitations
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLabel
import icons.SmlIcons
import java.awt.datatransfer.DataFlavor
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** One message of the Swing timeline: avatar, chunks, verified answer, citations and feedback buttons. */
class MessagePanel(private val project: Project, private val disposable: Disposable, private val scope: CoroutineScope) :
  JPanel(MessageLayout()) {
  /**
   * Stays -1 until display is called.
   */
  var messageId: Long = -1L
    private set

  private val profilePicture = ProfilePicture(StudioBotUi.Metrics.Timeline.Message.avatarSize, disposable, scope)
  private val mainChunks = column()
  /**
   * Marks a reply that is still arriving: display puts it as the last row of mainChunks, appended
   * chunks go above it, and onMessageReceptionCompleted removes it.
   */
  private val progress = JLabel("…").apply { isVisible = false }
  private val verifiedChunks = column().apply { isVisible = false }
  private val citations = column()
  private val promptCitations = column()
  private val feedbackButtons = JPanel().apply { layout = HorizontalListLayout(8, this, false, 0); isOpaque = false }
  /**
   * Created on the first append of citations and reused afterwards, so later citation chunks add
   * to the same panel.
   */
  private var citationsPanel: CitationsPanel? = null

  init {
    isOpaque = false
    add(profilePicture, MessageLayout.Role.ProfilePicture)
    add(mainChunks, MessageLayout.Role.MainChunks)
    add(verifiedChunks, MessageLayout.Role.VerifiedResponse)
    add(citations, MessageLayout.Role.Citations)
    add(promptCitations, MessageLayout.Role.PromptCitations)
    add(feedbackButtons, MessageLayout.Role.FeedbackButtons)
  }

  private fun column() = JPanel().apply { layout = VerticalListLayout(8, this); isOpaque = false }

  /**
   * Only mainChunks is cleared here; the progress marker is added back last, so chunks appended
   * later land before it.
   */
  fun display(message: Message) {
    messageId = message.id
    profilePicture.avatarType = message.avatarType
    mainChunks.removeAll()
    message.chunks.forEach { appendMessageChunk(it) }
    if (message is Message.BotResponse) {
      message.verifiedChunks.forEach { appendVerifiedChunk(it) }
      if (message.citations.isNotEmpty()) appendCitations(message.citations.toList())
    }
    mainChunks.add(progress)
  }

  fun appendMessageChunk(chunk: MessageChunk) {
    // Citation chunks go to the citations panel, not the chunk list.
    if (chunk is MessageChunk.CitationsMessageChunk) return appendCitations(chunk.citations)
    // Chunks go above the progress marker while it is there.
    val index = if (progress.parent === mainChunks) mainChunks.getComponentZOrder(progress) else -1
    mainChunks.add(ChunkPanel(project, disposable, chunk), index)
    changed()
  }

  fun appendVerifiedChunk(chunk: MessageChunk) {
    // The title label is added only before the first verified chunk, and the hidden column is then
    // shown.
    if (verifiedChunks.componentCount == 0) verifiedChunks.add(JBLabel(SmlBundle.message("sml.studiobot.verifiedResponse.title")))
    verifiedChunks.isVisible = true
    verifiedChunks.add(ChunkPanel(project, disposable, chunk))
    changed()
  }

  fun appendCitations(citations: List<Citation>) {
    val panel = citationsPanel
      ?: CitationsPanel(project, disposable, {}, "Sources", SmlIcons.Citations).also {
        citationsPanel = it
        this.citations.add(it)
      }
    panel.appendCitations(citations)
    changed()
  }

  fun setInProgress(inProgress: Boolean) {
    progress.isVisible = inProgress
    changed()
  }

  fun onMessageReceptionCompleted() {
    mainChunks.remove(progress)
    changed()
  }

  fun showFeedbackButtons(model: MessageFeedbackModel) {
    feedbackButtons.removeAll()
    val up = JButton(SmlIcons.Like).apply { addActionListener { model.rate(MessageFeedbackModel.Rating.Upvoted) } }
    val down = JButton(SmlIcons.Dislike).apply { addActionListener { model.rate(MessageFeedbackModel.Rating.Downvoted) } }
    feedbackButtons.add(ActionsPanel(listOf(up, down)))
    // Each rating change sets the selected state of both buttons, switching to the Main dispatcher
    // because Swing components are changed; the collection lives as long as scope.
    model.rating.onEach { rating ->
      scope.launch(Dispatchers.Main) {
        up.isSelected = rating == MessageFeedbackModel.Rating.Upvoted
        down.isSelected = rating == MessageFeedbackModel.Rating.Downvoted
      }
    }.launchIn(scope)
    changed()
  }

  /**
   * Every change to the panel ends here, so layout is recomputed and the panel is redrawn.
   */
  private fun changed() {
    revalidate()
    repaint()
  }
}

/** One chunk of a message: HTML text, a highlighted code snippet with its actions, or an error. */
class ChunkPanel(project: Project, disposable: Disposable, val chunk: MessageChunk) : JPanel() {
  init {
    layout = VerticalListLayout(4, this)
    isOpaque = false
    // Each chunk kind maps to one presentation; citation chunks add nothing here because
    // MessagePanel routes them to its citations panel.
    when (chunk) {
      is MessageChunk.TextMessageChunk -> add(JBLabel(chunk.text).apply { setCopyable(true) })
      is MessageChunk.ErrorMessageChunk -> add(JBLabel(chunk.text, SmlIcons.Error, SwingConstants.LEFT).apply { setCopyable(true) })
      is MessageChunk.BlockedCodeMessageChunk -> add(JBLabel("The code was blocked.", SmlIcons.Warning, SwingConstants.LEFT))
      is MessageChunk.CodeMessageChunk -> {
        add(codeViewer(project, disposable, chunk.code))
        if (chunk.actions.isNotEmpty()) add(ActionsPanel.forActions(chunk.actions))
      }
      is MessageChunk.ActionsMessageChunk -> add(ActionsPanel.forActions(chunk.actions))
      is MessageChunk.CitationsMessageChunk -> {}
    }
  }

  private fun codeViewer(project: Project, disposable: Disposable, code: CodeChunk): EditorTextField {
    // A block with no language is shown as plain text.
    val language = code.language ?: MimeType.TEXT
    val file = DisplayFileProvider.getInstance(language).getDisplayFile(project, code)
    // Uses the PSI document of the display file when there is one, and otherwise a standalone
    // document holding the code's text.
    val document = PsiDocumentManager.getInstance(project).getDocument(file)
      ?: EditorFactory.getInstance().createDocument(code.text)
    // Recorded so getOriginalCodeChunk can map this snippet file back to the block.
    file.virtualFile?.let { displayedChunks[it] = code }
    val editor = EditorFactory.getInstance().createViewer(document, project)
    // The viewer is released when disposable is disposed, so its lifetime is tied to the owner's.
    Disposer.register(disposable) { EditorFactory.getInstance().releaseEditor(editor) }
    return EditorTextField().apply { this.editor = editor }
  }
}

/** A row of buttons under a chunk or a message (code-block actions, feedback). */
class ActionsPanel(buttons: List<JButton>) : JPanel() {
  init {
    layout = HorizontalListLayout(8, this, true, 4)
    isOpaque = false
    buttons.forEach { add(it) }
  }

  companion object {
    fun forActions(actions: List<ChunkAction>) =
      ActionsPanel(actions.map { action ->
        JButton(action.templateText).apply {
          addActionListener {
            // The data context is taken from the clicked button, so the action runs in that
            // component's context.
            val event = AnActionEvent.createFromDataContext("StudioBotChunk", action.templatePresentation.clone(), DataManager.getInstance().getDataContext(this))
            action.actionPerformed(event)
          }
        }
      })
  }
}

/** Snippet files shown in the timeline, mapped to the code block each shows. */
private val displayedChunks: MutableMap<VirtualFile, CodeChunk> = Collections.synchronizedMap(WeakHashMap())

/** The code block a timeline snippet file shows, or null for any other file. */
fun getOriginalCodeChunk(file: VirtualFile): CodeChunk? = displayedChunks[file]

/** What a copy from a timeline snippet carries along: the block's language and the citations the copied range hits. */
class CodeChunkTransferableData(val originalLanguage: MimeType?, val acceptedCitations: List<AcceptedCitations>) :
  TextBlockTransferableData {
  override val flavor: DataFlavor get() = FLAVOR

  companion object {
    /**
     * A single flavor object is shared by every instance, so readers can find this data on a
     * transferable through this field.
     */
    @JvmField val FLAVOR = DataFlavor(CodeChunkTransferableData::class.java, "Code block from the chat")

    /**
     * Returns null when the block has no language; otherwise the citation list starts empty.
     */
    fun forCodeChunk(chunk: CodeChunk): CodeChunkTransferableData? =
      chunk.language?.let { CodeChunkTransferableData(it, emptyList()) }
  }
}
