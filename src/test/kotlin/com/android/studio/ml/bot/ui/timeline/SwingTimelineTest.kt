package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.awt.Container
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Requests from other parts of the IDE (StudioBot.chat) land in the Swing chat timeline. */
class SwingTimelineTest {
  private val project = Host.start(Path.of("sample"))
  private val disposable = Disposer.newDisposable()
  private val model = BotModelImpl(ConversationBuffer(Host.scopeFor(disposable, "history")))

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  private fun Container.queryArea(): QueryTextArea? =
    components.firstNotNullOfOrNull { it as? QueryTextArea ?: (it as? Container)?.queryArea() }

  private fun <T> await(what: () -> T?): T? = runBlocking { withTimeoutOrNull(30_000) { var v = what(); while (v == null) { delay(50); v = what() }; v } }

  @Test
  fun `a staged query fills the query bar, a sent one is answered in the timeline`() {
    // The chat is open to a user who finished the onboarding.
    project.service<ActiveOnboardingProvider>().onboardingState.value.setUserHasCompletedOnboarding()
    await { true.takeIf { ModelProvider.activeModelProvider().state == ModelProvider.State.Ready } }
    val controller =
      BotTimelineController(project, disposable, Host.scopeFor(disposable, "timeline"), service<StudioBotAppSettings>(), OptimizingQueryAttachmentPreparer(), botModel = model)
    val chat = StudioBot.getInstance().chat(project)
    chat.stageChatQuery("Explain the Greeter class", ChatBotEvent.EntryPoint.OTHER)
    val area = controller.view.component.queryArea()!!
    assertEquals("Explain the Greeter class", await { var t = ""; SwingUtilities.invokeAndWait { t = area.text }; t.takeIf { it.isNotEmpty() } })

    val prompt = PromptBuilderImpl(project).apply { userMessage { text("Rename greet to hello in:\n```kotlin\nfun greet() = 1\n```") } }.build()
    chat.sendChatQuery(prompt, ChatBotEvent.EntryPoint.OTHER, "Rename greet")
    val history = await { model.history.takeIf { it.lastOrNull() is SmlConversation.EndOfMessage } }!!
    assertEquals("Rename greet", (history.first() as SmlConversation.Request).text)
    assertTrue(history.filterIsInstance<SmlConversation.CodeChunk>().single().text.contains("fun greet() = 1"))
  }
}
