/*
 * Checks the parts of an answer that are not plain text: an attached image, the list of cited
 * sources, the like button and code snippets. swingAnswer runs a whole query on a BotModelImpl
 * that keeps its history in a temp file, then builds the Swing timeline over that model. The tests
 * then poll the UI on the EDT with onEdt and await. The image test uses the Compose timeline
 * controller instead and reloads the history file to check what was kept. tearDown disposes
 * everything the tests tied to `disposable` on the EDT.
 */
package com.android.studio.ml.bot

import aida.server.AidaServer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.await
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.android.studio.ml.bot.ui.timeline.ChunkPanel
import com.android.studio.ml.bot.ui.timeline.CitationsPanel
import com.android.studio.ml.bot.ui.timeline.DisplayFileProvider
import com.android.studio.ml.bot.ui.timeline.KotlinDisplayFileProvider
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.google.labs.aida.proto.DoConversationClientEvent.UserFeedback.Sentiment
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.ui.EditorTextField
import com.intellij.ui.HyperlinkLabel
import icons.SmlIcons
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JEditorPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import launcher.Host
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.kotlin.psi.KtFile
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The parts of an answer besides its text: attached images, sources, the user's rating and highlighted code blocks. */
class ChatAnswerPartsTest {
  private val project = Host.start(Path.of("sample"))
  private val disposable = Disposer.newDisposable()
  @TempDir lateinit var dir: Path
  private val historyFile by lazy { dir.resolve("chat_history.pb") }
  /**
   * The buffer's scope belongs to `disposable`, so writes to the history file stop at tearDown.
   */
  private val model by lazy { BotModelImpl(ConversationBuffer(Host.scopeFor(disposable, "history"), historyFile)) }

  @AfterEach
  fun tearDown() = SwingUtilities.invokeAndWait { Disposer.dispose(disposable) }

  /**
   * Runs `what` on the EDT and returns its result, or null when it returns null.
   */
  private fun <T> onEdt(what: () -> T?): T? { var v: T? = null; SwingUtilities.invokeAndWait { v = what() }; return v }

  /**
   * Unlike a children-only walk, the list starts with the component itself.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  private inline fun <reified T> Component.all(): List<T> = tree().filterIsInstance<T>()

  /** A Swing timeline on [model], as the chat tool window builds it, showing the answer to [query]. */
  /** The answer to [query], then the Swing timeline that shows the conversation (it starts from the history). */
  private fun swingAnswer(query: String): BotTimelineController {
    // Returns only once the answer has been received and saved.
    runBlocking { model.converseAndPersist(query, project, ModelProvider.activeModelProvider(), BotCodeParser.create(project, query)) }
    // The answer must be complete before the timeline is built.
    assertTrue(model.history.last() is SmlConversation.EndOfMessage)
    return BotTimelineController(
      project, disposable, Host.scopeFor(disposable, "timeline"), service<StudioBotAppSettings>(), OptimizingQueryAttachmentPreparer(), botModel = model,
    )
  }

  @Test
  fun `an attached image is scaled down, sent with the query and kept in the history`() {
    val png = dir.resolve("screen.png")
    // A 3072 by 1024 image; only its size matters.
    ImageIO.write(BufferedImage(3072, 1024, BufferedImage.TYPE_INT_RGB), "png", png.toFile())
    val bytes = Files.readAllBytes(png)
    val controller = ComposeTimelineControllerImpl(project, disposable, model)
    // Waits for the content state, whose query box takes attachments and text.
    val box = await { controller.timelineState.value as? TimelineState.Content }.queryBoxState
    box.attachments += Attachment.Image(png, mutableStateOf(LoadablePainter.Loaded(BitmapPainter(bytes.decodeToImageBitmap()), bytes)))
    box.text.value = "What does this screen show?"
    controller.submitUserQuery()
    await { model.history.lastOrNull() as? SmlConversation.EndOfMessage }

    // The first history entry is the request; it must hold exactly one in-memory image.
    val sent = (model.history.first() as SmlConversation.Request).attachments.single() as Attachment.InMemoryImage
    val image = ImageIO.read(ByteArrayInputStream(sent.painter.value.imageBytes))
    // Both sides are halved, 3072 to 1536 and 1024 to 512, so the 3:1 shape is kept.
    assertEquals(1536 to 512, image.width to image.height)
    assertEquals(png, sent.path)
    // A new buffer reads the same file; the wait lasts until it has as many entries as the live
    // history.
    val reloaded = await {
      BotModelImpl(ConversationBuffer(Host.scopeFor(disposable, "reload"), historyFile)).history.takeIf { it.size == model.history.size }
    }
    val kept = (reloaded.first() as SmlConversation.Request).attachments.single() as Attachment.InMemoryImage
    // The reloaded history holds the same scaled bytes that were sent.
    assertTrue(kept.painter.value.imageBytes.contentEquals(sent.painter.value.imageBytes))
  }

  @Test
  fun `the web pages and files a question quotes are listed as sources, five until all are shown`() {
    val notes = dir.resolve("notes.txt").also { Files.writeString(it, "release notes") }
    // Six web pages plus one local file give seven sources.
    val urls = (1..6).map { "https://example.com/page$it" }
    val controller = swingAnswer("Compare ${urls.joinToString(", ")} with $notes please.")

    val cited = model.history.filterIsInstance<SmlConversation.CitationsChunk>().single().citations
    // Sources keep the order in which the question quotes them; any other citation type makes the
    // cast throw.
    assertEquals(urls + notes.toString(), cited.map { (it as? Citation.Web)?.url ?: (it as Citation.LocalFile).filePath })
    val panel = await { onEdt { controller.view.component.all<CitationsPanel>().singleOrNull() } }
    val link = panel.all<HyperlinkLabel>().single()
    // Splitting on "<li" gives one more piece than there are items, so "<ul><li>a<li>b" splits
    // into 3 pieces and counts 2.
    val listed = { onEdt { panel.all<JEditorPane>().single().text.split("<li").size - 1 } }
    // At first only five of the seven sources are listed.
    assertEquals(5, listed())
    assertEquals("Show all (7)", link.getHyperlinkText())
    // A synthetic click on the EDT, as the link label handles clicks.
    SwingUtilities.invokeAndWait { link.dispatchEvent(MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) }
    assertEquals(7, listed())
    assertEquals("Show less", link.getHyperlinkText())
  }

  @Test
  fun `rating an answer reaches the model's server, the same rating again takes it back`() {
    val controller = swingAnswer("Is this answer useful?")
    // The trace id links the answer to the feedback event the server records.
    val traceId = (model.history.last() as SmlConversation.EndOfMessage).metadata.traceId
    // The like button is found by its icon, compared by identity.
    val up = await { onEdt { controller.view.component.all<JButton>().singleOrNull { it.icon === SmlIcons.Like } } }

    SwingUtilities.invokeAndWait { up.doClick() }
    // The last event the server recorded for this trace must carry the positive rating.
    await { AidaServer.events.lastOrNull { it.correspondingAidaRpcGlobalId == traceId } }.let {
      assertEquals(Sentiment.POSITIVE, it.doConversationClientEvent.userFeedback.sentiment)
    }
    await { up.isSelected.takeIf { it } }
    // Clicking the same rating again must deselect the button.
    SwingUtilities.invokeAndWait { up.doClick() }
    await { (!up.isSelected).takeIf { it } }
  }

  @Test
  fun `a Kotlin code block is shown as a Kotlin script snippet, other languages as plain files`() {
    val controller = swingAnswer("Tidy this:\n```kotlin\nval names = listOf(\"a\", \"b\")\nprintln(names)\n```")
    // The first chunk panel that holds exactly one editor field shows the code block.
    val editor = await { onEdt { controller.view.component.all<ChunkPanel>().firstNotNullOfOrNull { it.all<EditorTextField>().singleOrNull() } } }
    assertTrue("println(names)" in editor.editor!!.document.text)

    val code = model.history.filterIsInstance<SmlConversation.CodeChunk>().single()
    // Throws if the chunk has no language.
    val provider = DisplayFileProvider.getInstance(code.language!!)
    assertTrue(provider is KotlinDisplayFileProvider)
    val file = provider.getDisplayFile(project, code)
    // Kotlin code is shown as a script file.
    assertTrue(file is KtFile && (file as KtFile).isScript())
    assertEquals("aiplugin-snippet-from-model.kts", file.name)
    // The same chunk gets a .py name from the Python provider, so the extension comes from the
    // provider, not from the chunk.
    assertEquals("aiplugin-snippet-from-model.py", DisplayFileProvider.getInstance(MimeType.PYTHON).getDisplayFile(project, code).name)
  }

  @Test
  fun `code copied from a snippet and pasted into a Kotlin file has its unresolved names qualified from the registry`() {
    val sample = SampleEditor(project)
    try {
      // Neither Mutex nor StateFlow is imported in the snippet.
      val controller = swingAnswer("Guard it:\n```kotlin\nval lock = Mutex()\nval names: StateFlow<String>? = null\n```")
      val snippet = await { onEdt { controller.view.component.all<ChunkPanel>().firstNotNullOfOrNull { it.all<EditorTextField>().singleOrNull() } } }
      // The index points to the first of the two newlines, so +1 puts the caret at the start of
      // the blank line before greetAll.
      val target = sample.open { it.indexOf("\n\n  fun greetAll") + 1 }
      SwingUtilities.invokeAndWait {
        (snippet.editor!!.contentComponent as JTextArea).apply { selectAll(); copy() }
        (target.contentComponent as JTextArea).paste()
      }

      // Both pasted lines must end up fully qualified; the wait allows the qualifying to finish
      // after the paste.
      await { target.document.text.takeIf { "val lock = kotlinx.coroutines.sync.Mutex()\n" in it && "val names: kotlinx.coroutines.flow.StateFlow<String>? = null\n" in it } }
    } finally {
      // Writes Greeter.kt back and reloads its document, even on failure.
      sample.restore()
    }
  }
}
