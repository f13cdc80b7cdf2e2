/*
 * Lets other IDE code hand queries to the chat. Both entry points log an invocation metric, ask
 * for the chat tool window to be activated and pass the query to the project's
 * BotToolWindowService. Sending submits a prompt, while staging only fills the query field.
 */
package com.android.studio.ml.api

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/** The chat of [project] for other parts of the IDE: opens the chat tool window and hands the query to it. */
class ChatServiceImpl(private val project: Project) : ChatService {
  override fun sendChatQuery(prompt: Prompt, entryPoint: ChatBotEvent.EntryPoint, displayText: String?) {
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotInvoked(entryPoint))
    showToolWindow()
    // Without displayText, the text of the prompt's last message is shown.
    project.service<BotToolWindowService>().sendQuery(prompt, displayText ?: prompt.lastMessage().queryString())
  }

  override fun stageChatQuery(query: String, entryPoint: ChatBotEvent.EntryPoint) {
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotInvoked(entryPoint))
    showToolWindow()
    project.service<BotToolWindowService>().stageQueryInToolWindow(query, emptyList())
  }

  override fun isReadyToReceiveQuery(): Boolean =
    StudioBot.getInstance().isAvailable() && !project.service<ActiveOnboardingProvider>().shouldShowOnboarding.value

  private fun showToolWindow() {
    // Activation is queued on the UI thread, so the query is handed over before the window shows.
    // The disposed check covers a project that closes in between.
    ApplicationManager.getApplication().invokeLater {
      if (!project.isDisposed) ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.activate(null)
    }
  }

  companion object {
    const val TOOL_WINDOW_ID = "StudioBot"

    fun getInstance(project: Project): ChatServiceImpl = project.service()
  }
}
