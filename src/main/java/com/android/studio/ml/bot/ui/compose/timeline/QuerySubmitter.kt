package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.tools.idea.studiobot.prompts.Prompt

/**
 * An internal mechanism for submitting BOT queries.
 */
internal interface QuerySubmitter {
  /** Initiates a new conversation with an LLM model. */
  suspend fun submitUserQuery(prompt: String, attachments: List<Attachment>)

  /** Initiates a new conversation with an LLM model. */
  suspend fun submitExternalQuery(prompt: Prompt, displayText: String)

  /** Initiates a new conversation with an LLM model. */
  suspend fun submitUserQueryWithAnswer(prompt: String, status: InterpreterResult.Status, response: String)
}
