/*
 * Serves chat and code generation by turning prompt messages into a chat history and sending it in
 * a single generateChat call. Both paths build the request through chatRequest, which stamps the
 * current cloud project, a fresh request id and client metadata. generateContent wraps the one
 * response in a one-item flow with its citations and metrics metadata. generateCode returns the
 * response as a one-element list.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.api.services.cloudcode_pa.v1internal.model.ChatMessage
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.tools.intellij.aiplugin.analytics.ChatMetadata
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Chat over the cloudcode_pa API: the prompt's user and model messages go to generateChat as its history. */
class AiPluginModel : Model {
  override fun config() = Model.ModelConfig(outputTokenLimit = 8192)

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    // The flow is cold: the request is sent only when a collector starts, and each new collection
    // sends another request.
    val request = chatRequest(prompt.messages.toChatMessages())
    val (response, headers) = AiPluginApi.getInstance().generateChat(request)
    // A response without markdown becomes an empty answer instead of a failure.
    val text = response.markdown.orEmpty()
    val citations = RecitationUtils.buildCitationsList(response.citations)
    val traceId = TrackingEvent.getTraceId(headers)
    // The answer's chat metadata, which its metrics and ratings report.
    val chatMetadata = ChatMetadata(request.project, traceId, null, "```" in text, citations.size)
    // The map carries the trace id read from the response headers and the chat metadata under the
    // SML_METADATA key.
    emit(Content.TextContent(text, citations, mapOf("traceId" to traceId, "SML_METADATA" to SmlMetadata(backendSpecificData = chatMetadata))))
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
    // With no selection the whole file is sent. For example, an empty selection in a 40-line file
    // sends all 40 lines, fenced as one code block.
    val code = "```\n${file.selected.ifEmpty { file.full }}\n```"
    // Earlier messages go first, so the new request is the last USER message in the history. A
    // null history sends only this one message.
    val messages = history?.messages?.toChatMessages().orEmpty() +
      ChatMessage().setAuthor("USER").setContent("$userQuery\n\nFile ${file.path}:\n$code")
    val (response, _) = AiPluginApi.getInstance().generateChat(chatRequest(messages))
    return listOf(Content.TextContent(response.markdown.orEmpty(), RecitationUtils.buildCitationsList(response.citations)))
  }

  /**
   * caicProjectId.value can be null while no project is known, and the request is still built with
   * it.
   */
  private fun chatRequest(messages: List<ChatMessage>) =
    GenerateChatRequest()
      .setProject(service<CaicProjectService>().caicProjectId.value)
      .setRequestId(RequestId.create())
      .setHistory(messages)
      .setMetadata(PluginInfoUtil.buildClientMetadata())
}
