package com.android.studio.ml.aida

import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/** The AIDA chat and code generation model, calling the service through [client]; [sessionId] groups the calls. */
class AidaModel(private val client: () -> AidaClient, private val sessionId: String) : Model {
  override fun config() = Model.ModelConfig(outputTokenLimit = OUTPUT_TOKEN_LIMIT)

  /**
   * The system message becomes the preamble, the last message the current one and the messages between them the
   * history; the answer streams in as it comes.
   */
  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    val messages = prompt.messages.filter { it !is Prompt.SystemMessage }
    val current = requireNotNull(messages.lastOrNull()) { "The prompt has no message to answer" }
    val request =
      AidaProtoUtils.conversationRequest(
        config = config,
        preamble = prompt.messages.firstOrNull { it is Prompt.SystemMessage }?.queryString(),
        history = messages.dropLast(1),
        currentMessage = current,
        functions = prompt.functions,
        sessionId = sessionId,
      )
    val converter = AidaResponseConverter()
    return client().doConversation(request).mapNotNull { converter.toModelContent(it) }
  }

  override suspend fun generateCode(
    userQuery: String,
    file: FileWithSelection,
    language: MimeType,
    config: GenerationConfig,
    history: Prompt?,
    diffResponses: Boolean,
    blob: Blob?,
  ): List<Content> {
    val request =
      AidaProtoUtils.generateRequest(userQuery, language, file, config, history, sessionId, diffResponses, blob)
    return AidaResponseConverter().toModelContent(client().generateCode(request))
  }

  companion object {
    const val OUTPUT_TOKEN_LIMIT = 8192
  }
}
