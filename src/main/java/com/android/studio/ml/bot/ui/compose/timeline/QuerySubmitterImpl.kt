/*
 * Sends each kind of query to BotModel.converseAndPersist with its own set of arguments. User
 * queries carry attachments, the verified-response handler and a parser built from the prompt by
 * the injectable codeParserProvider. External queries pass a Prompt with separate display text and
 * ask for Markdown output. Known answers supply the reply themselves through a lambda that builds
 * one response chunk.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.verified.LocalVerifiedResponseHandler
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * Every collaborator has a default built from project or taken from the platform's service
 * registry, so callers can pass only project and tests can substitute any of them.
 */
internal class QuerySubmitterImpl(
  private val project: Project,
  private val botModel: BotModel = service(),
  private val verifiedResponseHandler: VerifiedResponseHandler = LocalVerifiedResponseHandler(project),
  private val activeModelProvider: ActiveModelProvider = service(),
  private val codeParserProvider: (String) -> BotCodeParser = { BotCodeParser.create(project, it) },
) : QuerySubmitter {
  private val logger = Logger.getInstance(QuerySubmitterImpl::class.java)

  override suspend fun submitUserQuery(prompt: String, attachments: List<Attachment>) {
    // The active model provider is read on each call, so a change of model applies from the next
    // query on.
    botModel.converseAndPersist(
      query = prompt,
      project = project,
      modelProvider = activeModelProvider.modelProvider.value,
      botCodeParser = codeParserProvider(prompt),
      verifiedResponseHandler = verifiedResponseHandler,
      attachments = attachments,
    )
  }

  override suspend fun submitExternalQuery(prompt: Prompt, displayText: String) {
    // Unlike user queries, the parser is built from displayText rather than the prompt.
    botModel.converseAndPersist(
      displayText = displayText,
      prompt = prompt,
      modelProvider = activeModelProvider.modelProvider.value,
      botCodeParser = BotCodeParser.create(project, displayText, true),
      isMarkdown = true,
    )
  }

  /** Initiates a new conversation with an LLM model with a known [response]; blank responses are ignored. */
  override suspend fun submitUserQueryWithAnswer(prompt: String, status: InterpreterResult.Status, response: String) {
    // Empty or whitespace-only answers return early, so nothing is persisted for them.
    if (response.isBlank()) {
      logger.warn("Ignoring blank local answer to prompt: $prompt")
      return
    }
    // Because verified is false, SmlConversationCollector puts this chunk in the message's
    // ordinary chunk list rather than the verified list.
    botModel.converseAndPersist(query = prompt, response = response) {
      // If the severity is null, then we have a positive result. Else, error out.
      status.toSeverity()?.let { severity -> SmlConversation.ErrorChunk(ModelError.SlashCommandError(response, severity), SmlMetadata.NONE) }
      ?: SmlConversation.TextChunk(response, SmlMetadata.NONE, verified = false, topics = emptyList())
    }
  }
}
