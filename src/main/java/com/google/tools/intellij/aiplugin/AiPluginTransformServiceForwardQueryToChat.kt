/*
 * Hands a transform query over to chat. Without context sharing, only the raw query is staged in
 * the chat. With context sharing, it builds a prompt from the query and the selected code and
 * sends it, showing the user the query followed by the selection in a fenced block tagged with the
 * language.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.FileContext
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.mimetype.fromMarkdownLanguageName
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.tools.intellij.aiplugin.util.currentProject
import com.intellij.openapi.application.runReadAction

internal fun AiPluginTransformService.forwardQueryToChatBody(
  fileContext: FileContext,
  query: String,
) {
  val project = currentProject ?: return
  val bot = StudioBot.getInstance()
  // When context sharing is off, the query is staged with no file content attached.
  if (!bot.isContextAllowed(project)) {
    bot.chat(project).stageChatQuery(query, ChatBotEvent.EntryPoint.OTHER_EDITOR)
  } else {
    val shortDisplayLanguage = displayName(fileContext.lang).lowercase()
    val code = runReadAction { fileContext.content() }
    val selection =
      getSelectedCode(
        code,
        fileContext.caretInfos.first(),
      )
    // The display text has the selection appended in a fenced block, for example the query
    // followed by a block tagged kotlin. With no selection it is just the query.
    val request =
      if (selection != "") {
        """
$query
```$shortDisplayLanguage
$selection
```
      """
          .trim()
      } else {
        query
      }

    // Build the prompt from the query and the selected code.
    val builder =
      PromptBuilderImpl(project).apply {
        userMessage {
          text(query, emptyList())
          // The code chunk is added even when the selection is empty.
          code(selection, MimeType.fromMarkdownLanguageName(shortDisplayLanguage), emptyList())
        }
      }
    val prompt = builder.build()

    // A prompt that uses any files as context requires context sharing to be enabled.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.isNotEmpty())
      }
    // This fails only if context sharing was turned off after the branch check above.
    check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    // The built prompt is what is sent to the model, while request is the text shown in chat.
    bot
      .chat(project)
      .sendChatQuery(
        prompt,
        ChatBotEvent.EntryPoint.OTHER_EDITOR,
        request,
      )
  }
}
