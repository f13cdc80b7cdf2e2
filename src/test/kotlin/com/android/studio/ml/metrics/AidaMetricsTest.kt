/*
 * Checks what chat and completion log: events in UsageTracker and the usage-statistics events
 * file, and client events collected by AidaServer. `answer` sends a query through a BotModelImpl
 * whose history scope is tied to a per-test disposable, and returns the last history entry. That
 * entry's trace id links it to the logged events. The completion test inserts a partial line,
 * requests and accepts an inline completion, then moves the caret away. The copy test builds the
 * chat timeline on the same model and copies the answer's code block. tearDown opts out and
 * disposes on the EDT.
 */
package com.android.studio.ml.metrics

import aida.server.AidaServer
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.await
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.android.studio.ml.bot.ui.timeline.ChunkPanel
import com.android.studio.ml.completion.isCompletionEnabled
import com.android.tools.analytics.AnalyticsSettings
import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.studiobot.MimeType
import com.google.labs.aida.proto.CompleteCodeClientEvent.UserRevision.RevisionState
import com.google.labs.aida.proto.DoConversationClientEvent.UserInteraction.InteractionType
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.ui.EditorTextField
import java.awt.Component
import java.awt.Container
import java.awt.event.ActionEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Usage events of the AIDA back end: to the IDE's usage statistics, and client events to the AIDA server. */
class AidaMetricsTest {
  private val project = Host.start(Path.of("sample"))
  private val disposable = Disposer.newDisposable()
  @TempDir lateinit var dir: Path
  /**
   * Lazy, so the JUnit-injected dir is set by the time the model is first used; the history scope
   * ends with disposable.
   */
  private val model by lazy { BotModelImpl(ConversationBuffer(Host.scopeFor(disposable, "history"), dir.resolve("history.pb"))) }

  @AfterEach
  fun tearDown() {
    AnalyticsSettings.optedIn = false
    // Disposal runs on the EDT and ends the history and timeline scopes created from this
    // disposable.
    SwingUtilities.invokeAndWait { Disposer.dispose(disposable) }
  }

  private fun answer(query: String): SmlConversation.EndOfMessage {
    runBlocking { model.converseAndPersist(query, project, ModelProvider.activeModelProvider(), BotCodeParser.create(project, query)) }
    // converseAndPersist has returned, so the last history entry is taken as this answer's
    // EndOfMessage; the cast throws if another entry type comes last.
    return model.history.last() as SmlConversation.EndOfMessage
  }

  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  @Test
  fun `with the user's consent a chat answer is logged to the IDE's usage statistics`() {
    AnalyticsSettings.optedIn = true
    // The trace id is the key for finding this answer among logged events, which may also hold
    // events from other tests.
    val traceId = answer("What is a sealed class?").metadata.traceId

    val event = await { UsageTracker.events.lastOrNull { it.smlChatBotEvent.response.metadata.rpcGlobalId == traceId } }
    assertEquals(AndroidStudioEvent.EventKind.SML_CHATBOT_EVENT, event.kind)
    // Besides the in-memory tracker, the event must also be written to events.txt under the system
    // path, with the trace id as rpc_global_id.
    assertTrue("rpc_global_id: $traceId" in Files.readString(Path.of(PathManager.getSystemPath(), "usage-statistics", "events.txt")))
  }

  @Test
  fun `moving the caret out of an accepted completion sends its revision to the AIDA server`() {
    val sample = SampleEditor(project)
    try {
      // The caret starts at the newline before the file's last closing brace, so inserted text
      // follows the last line inside that block.
      val editor = sample.open { it.lastIndexOf("\n}") }
      // Completion must be on for Kotlin before the shortcut is sent; takeIf turns false into null
      // while it is not.
      await { isCompletionEnabled(MimeType.KOTLIN, project).takeIf { it } }
      val area = editor.contentComponent as JTextArea
      SwingUtilities.invokeAndWait {
        val at = editor.caretModel.offset
        // Inserting the partial declaration needs a write command; the caret is then moved to its
        // end, right after gre.
        WriteCommandAction.runWriteCommandAction(project) { editor.document.replaceString(at, at, "\n  fun again() = gre") }
        editor.caretModel.moveToOffset(at + "\n  fun again() = gre".length)
        // Looks up the action bound to alt BACK_SLASH in the text area's input map and runs it
        // directly, as the key press would, to ask for an inline completion.
        area.actionMap.get(area.getInputMap().get(KeyStroke.getKeyStroke("alt BACK_SLASH"))).actionPerformed(ActionEvent(area, 0, null))
      }
      // With gre typed, the suggestion shown must be et, which completes greet.
      assertEquals("et", await { InlineCompletion.getHandler(editor).shownText })
      SwingUtilities.invokeAndWait { area.actionMap.get(area.getInputMap().get(KeyStroke.getKeyStroke("TAB"))).actionPerformed(ActionEvent(area, 0, null)) }
      // Moving the caret to offset 0 leaves the accepted range, the state the revision event below
      // is looked for in.
      SwingUtilities.invokeAndWait { editor.caretModel.moveToOffset(0) }

      val revision = await {
        AidaServer.events.map { it.completeCodeClientEvent.userRevision }
          .lastOrNull { it.revisionState == RevisionState.CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME }
      }
      // The accepted text is unchanged when the caret leaves, so the revised content equals the
      // suggestion.
      assertEquals("et", revision.revisedContent)
    } finally {
      sample.restore()
    }
  }

  @Test
  fun `with the user's consent code copied from a chat answer is reported to the AIDA server as a copy of that answer`() {
    AnalyticsSettings.optedIn = true
    // The query holds a Kotlin code block; the timeline below is expected to show the answer with
    // one code chunk.
    val traceId = answer("Guard it:\n```kotlin\nval lock = Mutex()\n```").metadata.traceId
    // The controller reads the same model, so its view shows the answer that was just persisted.
    val controller = BotTimelineController(
      project, disposable, Host.scopeFor(disposable, "timeline"), service<StudioBotAppSettings>(), OptimizingQueryAttachmentPreparer(), botModel = model,
    )
    val snippet = await {
      var field: EditorTextField? = null
      // The search runs on the EDT and picks the first ChunkPanel holding exactly one
      // EditorTextField; field stays null until one is shown.
      SwingUtilities.invokeAndWait { field = controller.view.component.all().filterIsInstance<ChunkPanel>().firstNotNullOfOrNull { it.all().filterIsInstance<EditorTextField>().singleOrNull() } }
      field
    }
    // Select-all and copy in the snippet's text area stand in for the user's copy.
    SwingUtilities.invokeAndWait { (snippet.editor!!.contentComponent as JTextArea).apply { selectAll(); copy() } }

    // A match needs both the answer's trace id and a user interaction, so other events for the
    // same answer are skipped.
    val copy = await { AidaServer.events.lastOrNull { it.correspondingAidaRpcGlobalId == traceId && it.doConversationClientEvent.hasUserInteraction() } }
    assertEquals(InteractionType.COPY_CODE, copy.doConversationClientEvent.userInteraction.interactionType)
  }
}
