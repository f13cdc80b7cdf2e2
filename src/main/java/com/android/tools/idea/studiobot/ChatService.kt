package com.android.tools.idea.studiobot

import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.studiobot.prompts.Prompt

/** The chat of one project, as other parts of the IDE reach it through [StudioBot.chat]. */
interface ChatService {
  /**
   * Sends [prompt] to the chat as if the user asked it. [displayText] is what the timeline shows
   * for the request; by default the prompt's last message.
   */
  fun sendChatQuery(prompt: Prompt, entryPoint: ChatBotEvent.EntryPoint, displayText: String? = null)

  /** Puts [query] into the chat's query field for the user to edit and send. */
  fun stageChatQuery(query: String, entryPoint: ChatBotEvent.EntryPoint)

  /** False while the chat cannot take a query, e.g. before onboarding or while one is running. */
  fun isReadyToReceiveQuery(): Boolean
}
