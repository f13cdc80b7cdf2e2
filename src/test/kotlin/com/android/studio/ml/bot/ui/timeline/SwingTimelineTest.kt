package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.await
import com.android.studio.ml.bot.BotModel
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Container
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Requests from other parts of the IDE (StudioBot.chat) land in the chat tool window's Swing timeline. */
class SwingTimelineTest {
  private val project = Host.start(Path.of("sample"))

  private fun Container.queryArea(): QueryTextArea? =
    components.firstNotNullOfOrNull { it as? QueryTextArea ?: (it as? Container)?.queryArea() }

  private fun Container.textArea(): JTextArea? =
    components.firstNotNullOfOrNull { it as? JTextArea ?: (it as? Container)?.textArea() }

  @Test
  fun `a staged query fills the query bar, a sent one is answered in the timeline`() {
    // The chat is open to a user who finished the onboarding.
    project.service<ActiveOnboardingProvider>().onboardingState.value.setUserHasCompletedOnboarding()
    await { true.takeIf { ModelProvider.activeModelProvider().state == ModelProvider.State.Ready } }
    val window = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!
    val chat = StudioBot.getInstance().chat(project)
    // Staged text is taken only while the query field itself is enabled. A timeline that an earlier onboarding change
    // still replaces clears its query when it goes, so the query is staged again into the timeline that replaced it.
    var stagedTo: QueryTextArea? = null
    val staged = await {
      val area = (window.contentManager.contents.first().component as Container).queryArea()?.takeIf { it.textArea()?.isEnabled == true }
      if (area != null && area !== stagedTo) chat.stageChatQuery("Explain the Greeter class", ChatBotEvent.EntryPoint.OTHER).also { stagedTo = area }
      var t = ""
      SwingUtilities.invokeAndWait { t = area?.text.orEmpty() }
      t.takeIf { it.isNotEmpty() }
    }
    assertEquals("Explain the Greeter class", staged)

    val prompt = PromptBuilderImpl(project).apply { userMessage { text("Rename greet to hello in:\n```kotlin\nfun greet() = 1\n```") } }.build()
    chat.sendChatQuery(prompt, ChatBotEvent.EntryPoint.OTHER, "Rename greet")
    val answer = await {
      val history = service<BotModel>().history
      val asked = history.indexOfLast { it is SmlConversation.Request && it.text == "Rename greet" }
      if (asked < 0) null else history.drop(asked).takeIf { it.size > 1 && it.last() is SmlConversation.EndOfMessage }
    }!!
    assertTrue(answer.filterIsInstance<SmlConversation.CodeChunk>().single().text.contains("fun greet() = 1"))
  }

  @Test
  fun `a message keeps a role's newer component and fits its feedback buttons below an empty verified panel`() = SwingUtilities.invokeAndWait {
    val panel = JPanel(MessageLayout())
    val feedback = JPanel().apply { add(JButton("Good")) }
    MessageLayout.Role.entries.forEach { panel.add(if (it == MessageLayout.Role.FeedbackButtons) feedback else JPanel(), it) }
    // A new profile picture comes in before the old one goes.
    val old = panel.components.first()
    panel.add(JLabel("Me"), MessageLayout.Role.ProfilePicture)
    panel.remove(old)
    panel.setSize(400, 1000)
    panel.doLayout()
    panel.setSize(400, panel.preferredSize.height)
    panel.invalidate()
    panel.doLayout()
    assertTrue(feedback.bounds.maxY <= panel.height, "${feedback.bounds} in ${panel.size}")
  }
}
