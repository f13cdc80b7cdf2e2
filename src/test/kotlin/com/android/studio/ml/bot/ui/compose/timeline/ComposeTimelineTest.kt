/*
 * Exercises the Compose timeline controller against a real BotModelImpl. Queries typed into the
 * query box state are submitted, answered by the active model provider, and turned into
 * ComposeMessage lists of text, markdown and code chunks. Each test instance starts the sample
 * project and builds a disposable, a model whose conversation buffer runs in a scope tied to that
 * disposable, and a controller over both. tearDown disposes them and puts back the query history
 * kept in app settings. Rendering checks draw ChatTimeline offscreen through onRendered and read
 * it with the texts and nodes walks of the semantics tree.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.await
import com.android.studio.ml.restoreFile
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.ui.compose.components.constrainedHeight
import com.android.studio.ml.bot.ui.compose.components.constrainedSize
import com.android.studio.ml.bot.ui.compose.components.constrainedWidth
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import launcher.Host
import launcher.saveAllDocuments
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The Compose chat timeline: typed queries go to the model, answers come back as messages with their code blocks. */
class ComposeTimelineTest {
  private val project = Host.start(Path.of("sample"))
  private val disposable = Disposer.newDisposable()
  /**
   * The model's history is held by a ConversationBuffer whose scope ends when tearDown disposes
   * the disposable.
   */
  private val model = BotModelImpl(ConversationBuffer(Host.scopeFor(disposable, "history")))
  private val controller = ComposeTimelineControllerImpl(project, disposable, model)

  private val settings = service<StudioBotAppSettings>()
  /**
   * Captured when the test instance is built, before any query is submitted. tearDown writes it
   * back to the settings state as a new mutable list.
   */
  private val queryHistory = settings.queryHistory

  @AfterEach
  fun tearDown() {
    Disposer.dispose(disposable)
    settings.state.queryHistory = queryHistory.toMutableList()
  }

  /**
   * Each read waits until the timeline state is Content, so a later read sees the newest Content
   * object rather than a stale one.
   */
  private val content get() = await { controller.timelineState.value as? TimelineState.Content }

  @Test
  fun `a blank query is refused, a question comes back as an answer with its code block`() {
    val box = content.queryBoxState
    box.text.value = "  \n "
    controller.submitUserQuery()
    // Nothing signals a refusal, so a fixed 500 ms wait gives a wrongly accepted query time to
    // reach the history.
    runBlocking { delay(500) }
    assertTrue(model.history.isEmpty())

    box.text.value = "Can you shorten this?\n```kotlin\nval list = listOf(1, 2, 3).map { it * 2 }\n```"
    controller.submitUserQuery()
    // The box must be cleared as soon as the query is submitted, before any answer arrives.
    assertEquals("", box.text.value)

    // Waits until some BotResponse has inProgress false, that is, until the answer has finished
    // arriving.
    val messages = await { (content.historyState as? TimelineHistoryState.WithMessages)?.messages?.takeIf { m -> m.any { it is ComposeMessage.BotResponse && !it.inProgress.value } } }
    assertTrue(messages.first() is ComposeMessage.UserQuestion)
    val answer = messages.filterIsInstance<ComposeMessage.BotResponse>().single()
    // The answer must contain exactly one Code chunk, and that chunk holds the listOf line from
    // the query's fenced block.
    assertTrue(answer.chunks.filterIsInstance<ComposeChunk.Code>().single().code.text.contains("listOf(1, 2, 3)"))
    assertTrue(model.history.last() is SmlConversation.EndOfMessage)
  }

  @Test
  fun `a timeline made after three answers shows all six messages of the history`() {
    val questions = listOf("Question one", "Question two", "Question three")
    // Each question goes straight to the model through converseAndPersist, bypassing the
    // controller, and blocks until it is answered.
    questions.forEach { q -> runBlocking { model.converseAndPersist(q, project, ModelProvider.activeModelProvider(), BotCodeParser.create(project, q)) } }
    // This second controller is built only after the history exists, so it must load all three
    // exchanges: three questions and three answers, six messages.
    val later = ComposeTimelineControllerImpl(project, disposable, model)
    val messages = await { ((later.timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages)?.messages?.takeIf { it.size >= 6 } }
    // Each user question comes back as a single Text chunk, in the order asked.
    assertEquals(questions, messages.filterIsInstance<ComposeMessage.UserQuestion>().map { (it.chunks.single() as ComposeChunk.Text).text })
  }

  @Test
  fun `the history command's answer shows as a numbered list`() {
    content.queryBoxState.text.value = "Question one"
    controller.submitUserQuery()
    // Waits until the first answer has ended and the timeline is no longer receiving, so the
    // history command does not overlap it.
    await { content.takeIf { model.history.lastOrNull() is SmlConversation.EndOfMessage && !it.isBusyReceiving } }
    content.queryBoxState.text.value = "/history"
    controller.submitUserQuery()
    // Waits until the last message is a bot response that has at least one Markdown chunk.
    await { ((content.historyState as? TimelineHistoryState.WithMessages)?.messages?.lastOrNull() as? ComposeMessage.BotResponse)?.chunks?.filterIsInstance<ComposeChunk.Markdown>()?.firstOrNull() }

    val texts = onRendered { roots -> roots.flatMap { it.texts() } }
    // The marker "1." and the question must appear as separate rendered texts, and no rendered
    // text may contain "ListBlock".
    assertTrue(texts.containsAll(listOf("1.", "Question one")) && texts.none { "ListBlock" in it }, texts.toString())
  }

  @Test
  fun `a code block's Add to Resources, clicked in the answer, adds the string to the app's resources`() {
    val strings = Path.of("sample/app/src/main/res/values/strings.xml").toAbsolutePath()
    // The file's bytes are kept so the finally block can restore it whatever the outcome.
    val before = Files.readAllBytes(strings)
    content.queryBoxState.text.value = "More:\n```xml\n<string name=\"hi\">Hi</string>\n```"
    controller.submitUserQuery()
    await { content.takeIf { model.history.lastOrNull() is SmlConversation.EndOfMessage && !it.isBusyReceiving } }
    try {
      // Finds the node whose only text is "Add to Resources" and calls its OnClick action
      // directly. This runs inside onRendered, so it happens on the Swing dispatcher while the
      // scene is still open.
      onRendered { roots -> roots.flatMap { it.nodes() }.first { it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text == "Add to Resources" }.config[SemanticsActions.OnClick].action!!() }
      // Saves open documents in a write action on the EDT, so the following read of the file on
      // disk sees the added string.
      SwingUtilities.invokeAndWait { ApplicationManager.getApplication().runWriteAction { saveAllDocuments() } }
      assertTrue("<string name=\"hi\">Hi</string>" in Files.readString(strings))
    } finally {
      restoreFile(project, strings, before)
    }
  }

  @Test
  fun `the constrained-size modifiers measure inside scrolling lists`() = runBlocking(Dispatchers.Swing) {
    // The column scrolls vertically and the row horizontally, which gives their children an
    // unbounded maximum height and width. Each constrained modifier must still measure under such
    // constraints.
    val scene = ImageComposeScene(400, 400, coroutineContext = Dispatchers.Swing) {
      Column(Modifier.verticalScroll(rememberScrollState())) {
        BasicText("Narrow", Modifier.constrainedWidth(maxWidth = 300.dp))
        Row(Modifier.horizontalScroll(rememberScrollState())) {
          BasicText("Low", Modifier.constrainedHeight(maxHeight = 40.dp))
          BasicText("Small", Modifier.constrainedSize(maxWidth = 300.dp, maxHeight = 50.dp))
        }
      }
    }
    try {
      scene.render()
      // All three texts in this order show that each modified child was measured and placed.
      assertEquals(listOf("Narrow", "Low", "Small"), scene.semanticsOwners.flatMap { it.unmergedRootSemanticsNode.texts() })
    } finally {
      scene.close()
    }
  }

  /** Renders the chat timeline for a while, then gives what [what] finds under its semantics roots, on the EDT. */
  private fun <T> onRendered(what: (List<SemanticsNode>) -> T): T = runBlocking(Dispatchers.Swing) {
    // The 4000 px height lets a long timeline fit in one frame.
    val scene = ImageComposeScene(800, 4000, coroutineContext = Dispatchers.Swing, content = { ChatTimeline(controller) })
    try {
      // Frame times are in nanoseconds, so 20 frames 100 ms apart advance scene time by 2 s. The
      // 50 ms real delay between frames lets coroutines on the Swing dispatcher run.
      repeat(20) { scene.render(it * 100_000_000L); delay(50) }
      // The lookup runs before the scene is closed, while its semantics are still live.
      what(scene.semanticsOwners.map { it.unmergedRootSemanticsNode })
    } finally {
      scene.close()
    }
  }
}

/** This node and the nodes below it. */
private fun SemanticsNode.nodes(): List<SemanticsNode> = listOf(this) + children.flatMap { it.nodes() }

/** The texts that this node and the nodes below it show. */
internal fun SemanticsNode.texts(): List<String> =
  config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
