/*
 * Checks the hallucination detector result that a chat answer adds to the usage events. `check`
 * opts in to analytics and notes how many events exist. It sends a question that wraps the code in
 * a Kotlin fence through BotModelImpl with its own history file. It then waits up to 60 seconds
 * for the first newer event that carries a HallucinationDetectorResult. The test compares an
 * answer calling an undefined function with one calling Greeter and Counter. tearDown cancels the
 * shared scope, restores the sample and opts back out.
 */
package com.android.studio.ml.hallucination

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.await
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.tools.analytics.AnalyticsSettings
import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.SmlChatBotEvent
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The hallucination check of chat answers on the AIDA back end, whose flags turn it on, with the sample open in an editor. */
class HallucinationDetectorTest {
  private val project = Host.start(Path.of("sample"))
  private val sample = SampleEditor(project)
  private val scope = CoroutineScope(SupervisorJob())
  @TempDir lateinit var dir: Path

  @AfterEach
  fun tearDown() {
    scope.cancel()
    sample.restore()
    AnalyticsSettings.optedIn = false
  }

  /** Asks the chat about [code] and gives the detector's result that the IDE's usage statistics get for the answer. */
  private fun check(code: String): SmlChatBotEvent.HallucinationDetectorResult = runBlocking {
    AnalyticsSettings.optedIn = true
    // Only events after this index are searched, so a result logged by an earlier check is never
    // matched.
    val logged = UsageTracker.events.size
    val query = "What does this do?\n```kotlin\n$code\n```"
    // Naming the history file by the code's hash gives each distinct snippet its own conversation
    // file in the temp dir.
    BotModelImpl(ConversationBuffer(scope, dir.resolve("${code.hashCode()}.pb")))
      .converseAndPersist(query, project, ModelProvider.activeModelProvider(), BotCodeParser.create(project, query))
    await(60_000) {
      // drop(logged) skips the older events, and firstOrNull takes the earliest new one that has a
      // detector result.
      UsageTracker.events.drop(logged).firstOrNull { it.smlChatBotEvent.hasHallucinationDetectorResult() }?.smlChatBotEvent?.hallucinationDetectorResult
    }
  }

  @Test
  fun `an answer calling a function that exists nowhere is logged as a hallucination, one calling only real functions is not`() {
    // Opens the sample in an editor; the second check calls Greeter and Counter, which it expects
    // to resolve there.
    sample.open { 0 }
    val invented = check("fun shout(name: String) = println(name.frobnicateLoudly())")
    // BAD_API must be among the types, not just hasHallucination set, which ties the flag to the
    // invented call.
    assertTrue(invented.hasHallucination && SmlChatBotEvent.HallucinationType.BAD_API in invented.hallucinationTypesList, "$invented")
    val real = check("fun shout(name: String) = println(Greeter(name.uppercase()).greet() + Counter().increment())")
    // didTimeout is checked as well, so a run that timed out is not taken as a clean result.
    assertTrue(!real.hasHallucination && !real.didTimeout, "$real")
  }
}
