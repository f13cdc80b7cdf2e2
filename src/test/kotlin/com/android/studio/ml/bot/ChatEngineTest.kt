/*
 * Runs one chat turn through BotModelImpl on the active model provider. The turn is saved to a
 * history file in a temp folder, and the checks cover the request, the text and code chunks and
 * the end marker. A second BotModelImpl is then built on the same file, and the test checks that
 * it loads the same conversation.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The chat engine (BotModelImpl) on the active provider as plugin.xml registers it, over its loopback server. */
class ChatEngineTest {
  private val project = Host.start(Path.of("sample"))
  /**
   * SupervisorJob keeps one failed child from cancelling the others; tearDown cancels the whole
   * scope, which ends the buffers' work.
   */
  private val scope = CoroutineScope(SupervisorJob())
  @TempDir lateinit var dir: Path

  @AfterEach
  fun tearDown() = scope.cancel()

  @Test
  fun `a question comes back as text and a code block, and the conversation is there again after a restart`() = runBlocking {
    val file = dir.resolve("chat_history.pb")
    val model = BotModelImpl(ConversationBuffer(scope, file))
    val query = "Why does this double its argument?\n```kotlin\nfun twice(x: Int) = 2 * x\n```"

    // Suspends until the whole answer is received.
    model.converseAndPersist(query, project, ModelProvider.activeModelProvider(), BotCodeParser.create(project, query))

    val history = model.history
    assertEquals(query, (history.first() as SmlConversation.Request).text)
    // The answer echoes the question back as text.
    assertTrue(history.filterIsInstance<SmlConversation.TextChunk>().any { "Why does this double" in it.text }, "$history")
    // Exactly one code chunk, holding the code block from the query.
    assertTrue("fun twice(x: Int) = 2 * x" in history.filterIsInstance<SmlConversation.CodeChunk>().single().text)
    assertTrue(history.last() is SmlConversation.EndOfMessage)

    val texts = history.map { it.text }
    // Writes may still be in progress, so new models are loaded every 50 ms, for up to 30 s, until
    // the sizes match.
    val restarted = withTimeout(30_000) {
      var loaded: List<SmlConversation>
      while (true) {
        loaded = BotModelImpl(ConversationBuffer(scope, file)).history
        if (loaded.size == history.size) break
        delay(50)
      }
      loaded
    }
    // The entries must have the same texts in the same order.
    assertEquals(texts, restarted.map { it.text })
  }
}
