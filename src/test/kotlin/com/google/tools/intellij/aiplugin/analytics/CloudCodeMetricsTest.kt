/*
 * Sends chat answers, message feedback, survey answers and direct usage-tracker calls through the
 * plug-in, with its back end as the active provider. It then checks the metrics batches the local
 * CloudCodeServer keeps in recordedMetrics. useCloudCode runs before each test and waits until the
 * tier, the provider and the plug-in's project id agree. tearDown restores the provider key and
 * disposes the disposable that scopes the conversation history. Each test counts the batches
 * already recorded and reads only the ones after them.
 */
package com.google.tools.intellij.aiplugin.analytics

import cloudcode.CloudCodeServer
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.await
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import com.google.gson.JsonObject
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.hats.CsatHatsPanel
import com.google.tools.intellij.aiplugin.hats.DoesWellTextHatsPanel
import com.google.tools.intellij.aiplugin.hats.HatsActivationManager
import com.google.tools.intellij.aiplugin.hats.PartialHatsDialog
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Usage events of the cloudcode_pa back end, as its server receives them through recordCodeAssistMetrics. */
class CloudCodeMetricsTest {
  private val project = Host.start(Path.of("sample"))
  private val disposable = Disposer.newDisposable()
  private val key = Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
  private val before = key.asString()
  /**
   * JUnit injects this after the instance is built. model is therefore lazy, because touching dir
   * from a field initializer would throw UninitializedPropertyAccessException.
   */
  @TempDir lateinit var dir: Path
  /**
   * History persists to history.pb under the temporary directory, in a scope tied to disposable.
   */
  private val model by lazy { BotModelImpl(ConversationBuffer(Host.scopeFor(disposable, "history"), dir.resolve("history.pb"))) }

  @BeforeEach
  fun useCloudCode() {
    key.setValue("com.google.tools.intellij.aiplugin.AiPlugin")
    UserTierService.getInstance().refreshUserTiersInBackground()
    // The reload has ended in a tier whose project the requests and their metrics name.
    await {
      // The safe cast gives null while the tier state is anything but Ready.
      val tier = UserTierService.getInstance().currentState.value as? UserTierService.State.Ready
      true.takeIf {
        tier != null && ModelProvider.activeModelProvider().state == ModelProvider.State.Ready &&
          service<CaicProjectService>().caicProjectId.value == tier.cloudAiCompanionProjectId
      }
    }
  }

  @AfterEach
  fun tearDown() {
    key.setValue(before)
    SwingUtilities.invokeAndWait { Disposer.dispose(disposable) }
  }

  private fun answer(query: String): SmlConversation.EndOfMessage {
    // Blocks until the conversation turn is persisted. The last history entry must then be an
    // EndOfMessage, or the cast throws ClassCastException.
    runBlocking { model.converseAndPersist(query, project, ModelProvider.activeModelProvider(), BotCodeParser.create(project, query)) }
    return model.history.last() as SmlConversation.EndOfMessage
  }

  /** The metrics the server received after the first [skip], with their request. */
  private fun received(skip: Int) = CloudCodeServer.recordedMetrics.drop(skip).flatMap { r -> r.getAsJsonArray("metrics").map { r to it.asJsonObject } }

  private fun JsonObject.action() = get("action").asString

  /**
   * Gives null when the metadata lacks the key, so mapNotNull can drop metrics without it.
   */
  private fun JsonObject.meta(key: String) = getAsJsonObject("metadata").get(key)?.asString

  /**
   * Flattens a component tree depth-first, the component itself first.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  @Test
  fun `a chat answer and its thumbs-up reach the server with the answer's chat metadata`() {
    val skip = CloudCodeServer.recordedMetrics.size
    // The question carries a fenced Kotlin block, which the first assert expects to show as
    // included_code "true".
    val end = answer("Shorten this:\n```kotlin\nval greeting = \"Hello\"\n```")
    MessageFeedbackModel.createInstance(end.metadata).rate(MessageFeedbackModel.Rating.Upvoted)

    val (request, offered) = await { received(skip).firstOrNull { it.second.action() == AiPluginTracking.AI_COMPANION_CONVERSATION_OFFERED } }
    assertEquals("true", offered.meta("included_code"))
    // The question quotes no web page, so no citation is counted.
    assertEquals("0", offered.meta("citation_count"))
    assertEquals(service<CaicProjectService>().caicProjectId.value, request.get("project").asString)
    val thumbsUp = await { received(skip).firstOrNull { it.second.action() == AiPluginTracking.AI_COMPANION_CHAT_THUMB_UP }?.second }
    // A shared traceId ties the thumbs-up to the answer it rates.
    assertEquals(offered.get("traceId").asString, thumbsUp.get("traceId").asString)
  }

  @Test
  fun `the satisfaction survey opens after uses of the assistant and its answers reach the server`() {
    val skip = CloudCodeServer.recordedMetrics.size
    val dialog = await(60_000) {
      // Shown, and opened: the survey's instance id is set as its window opens.
      Window.getWindows().filterIsInstance<PartialHatsDialog>().firstOrNull { it.isShowing && HatsActivationManager.getInstance().currentHatsSurveyInstanceId != null }
        ?: null.also { answer("How are you?") }
    }
    SwingUtilities.invokeAndWait {
      // single throws unless exactly one matching panel or button exists, so a changed survey
      // layout fails here.
      dialog.all().filterIsInstance<CsatHatsPanel>().single().verySatisfiedRadioButton.doClick()
      dialog.all().filterIsInstance<JButton>().single { it.text == "Next" }.doClick()
      dialog.all().filterIsInstance<DoesWellTextHatsPanel>().single().textArea.text = "It quotes me well."
      dialog.all().filterIsInstance<JButton>().single { it.text == "Submit" }.doClick()
    }

    // Two end events are awaited. The next two lines expect the rating in one and the text in the
    // other, each carried by exactly one event.
    val answers = await { received(skip).map { it.second }.filter { it.action() == AiPluginTracking.HATS_SURVEY_END }.takeIf { it.size == 2 } }
    assertEquals(listOf("5"), answers.mapNotNull { it.meta("rating_1") })
    assertEquals(listOf("It quotes me well."), answers.mapNotNull { it.meta("text_2") })
    // distinct().single() throws unless both events carry the same id, and assertNotNull rejects a
    // missing one.
    assertNotNull(answers.map { it.meta("survey_instance_id") }.distinct().single())
  }

  @Test
  fun `the host starts the metrics log scheduler, which sends what was logged in one batch`() {
    val skip = CloudCodeServer.recordedMetrics.size
    UsageTrackerService.getInstance().sendInstallIdWipeoutPing()
    UsageTrackerService.getInstance().trackOnboardingCallRetry()

    // Takes the first batch after skip that holds the wipeout action.
    val batch = await { CloudCodeServer.recordedMetrics.drop(skip).map { r -> r.getAsJsonArray("metrics").map { it.asJsonObject.action() } }
      .firstOrNull { "cloudcode.installid.wipeout" in it } }
    // Keeping only the two logged actions, that same batch must hold both in call order, so both
    // were sent together.
    assertEquals(listOf("cloudcode.installid.wipeout", AiPluginTracking.AI_COMPANION_ONBOARDING_ONBOARD_CALL_RETRY),
      batch.filter { it == "cloudcode.installid.wipeout" || it == AiPluginTracking.AI_COMPANION_ONBOARDING_ONBOARD_CALL_RETRY })
  }
}
