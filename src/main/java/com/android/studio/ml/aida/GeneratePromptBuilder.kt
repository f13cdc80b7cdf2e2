package com.android.studio.ml.aida

import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.x.pitchfork.aida.v1.Content
import com.google.x.pitchfork.aida.v1.Part

/** Turns a [Prompt] into the forms the AIDA GenerateCode call takes. */
object GeneratePromptBuilder {
  /**
   * One content per message with text, in order: model messages with the MODEL role, every other text message
   * (user, system, context) with the USER role. Function calls and responses are not part of code generation.
   */
  fun formatHistoricalContexts(prompt: Prompt): Iterable<Content> =
    prompt.messages
      .filter { it !is Prompt.FunctionCallMessage && it !is Prompt.FunctionResponseMessage }
      .map { it to it.queryString() }
      .filter { (_, text) -> text.isNotBlank() }
      .map { (message, text) ->
        Content.newBuilder()
          .setRole(if (message is Prompt.ModelMessage) Content.Role.MODEL else Content.Role.USER)
          .addParts(Part.newBuilder().setText(text))
          .build()
      }

  /** The whole prompt as one text: each message's text under a line naming who says it, the last turn open. */
  fun formatCodegenPrompt(prompt: Prompt): String =
    prompt.messages
      .filter { it !is Prompt.FunctionCallMessage && it !is Prompt.FunctionResponseMessage }
      .joinToString("\n\n") { message ->
        val role =
          when (message) {
            is Prompt.SystemMessage -> "SYSTEM"
            is Prompt.ModelMessage -> "MODEL"
            else -> "USER"
          }
        "$role:\n${message.queryString()}"
      }
}
