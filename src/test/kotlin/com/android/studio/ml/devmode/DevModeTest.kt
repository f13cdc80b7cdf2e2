/*
 * Drives dev mode end to end through chat commands on the sample project: `command` runs one slash
 * command through CommandInterpreter, and `ask` sends a one-message prompt and joins the text that
 * the active provider's model streams back. The test loads an empty cache file and turns dev mode
 * on. It checks that the new provider wraps the one active before, records a live answer and saves
 * it. It then switches to test playback and expects the same answer for the recorded question and
 * an exception for an unseen one.
 */
package com.android.studio.ml.devmode

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.commands.Environment
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.util.registry.Registry
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Dev mode as the /devmode chat command drives it: records the backing model's answers and plays them back. */
class DevModeTest {
  private val project = Host.start(Path.of("sample"))

  /**
   * The Environment gets an empty list and Dispatchers.Default; runBlocking makes each command
   * return before the next step reads its effects.
   */
  private fun command(text: String) = runBlocking { CommandInterpreter.getInstance().execute(text, Environment(project, emptyList(), Dispatchers.Default)) }

  private fun ask(question: String) = runBlocking {
    val prompt = PromptBuilderImpl(project).apply { userMessage { text(question) } }.build()
    // Non-text content is dropped and text parts are joined with no separator, so a reply split
    // across chunks compares as one string.
    ModelProvider.activeModelProvider().model.generateContent(prompt).filterIsInstance<Content.TextContent>().toList().joinToString("") { it.text }
  }

  @AfterEach
  fun tearDown() {
    DevModePlayback.behavior = DevModePlayback.Replay
    // Clears the active-provider key, which the test otherwise puts back only through `/devmode
    // off` at its end.
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
  }

  @TempDir lateinit var dir: Path

  @Test
  fun `dev mode wraps the model that was active, records its answers and replays them in test playback`() {
    val backing = ModelProvider.activeModelProvider()
    // The cache starts as an empty file in the per-test temp dir, so `/devmode load` has a file to
    // open and nothing recorded yet.
    val cache = Files.createFile(dir.resolve("cache.jsonl"))
    command("/devmode load $cache")
    command("/devmode on")
    val devMode = ModelProvider.activeModelProvider() as DevModeModelProvider
    assertEquals(backing, devMode.backend)

    val live = ask("What is a sealed class?")
    // The live reply must contain the question; this same text is later the expected playback.
    assertTrue("What is a sealed class?" in live, live)

    command("/devmode saveLast chat")
    // saveLast writes the last exchange into the loaded cache file, where the question text must
    // then appear.
    assertTrue("What is a sealed class?" in Files.readString(cache))
    command("/devmode playback test")
    assertEquals(live, ask("What is a sealed class?"))
    // In test playback a prompt that was never recorded must fail instead of reaching the backing
    // model.
    assertThrows(Exception::class.java) { ask("A question never asked before") }

    command("/devmode off")
    assertEquals(backing, ModelProvider.activeModelProvider())
  }
}
