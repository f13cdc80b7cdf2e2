/*
 * Converts prompt messages into chat messages for the chat service, marking model turns as
 * "SYSTEM" and user turns as "USER".
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.api.services.cloudcode_pa.v1internal.model.ChatMessage

/** Convert a [List<Prompt.Message>] to a List<ChatMessage> */
internal fun List<Prompt.Message>.toChatMessages(): List<ChatMessage> {
  // Any message that is neither kind maps to null and is dropped, so the result can be shorter
  // than the input.
  return this.mapNotNull<Prompt.Message, ChatMessage> {
    when (it) {
      is Prompt.ModelMessage ->
        ChatMessage().apply {
          content = it.queryString()
          author = "SYSTEM"
        }

      is Prompt.UserMessage ->
        ChatMessage().apply {
          content = it.queryString()
          author = "USER"
        }

      else -> null
    }
  }
}
