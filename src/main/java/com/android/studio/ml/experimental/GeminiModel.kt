/*
 * Sends prompts to the Gemini REST API's generateContent endpoint over java.net.http and turns the
 * JSON reply into Content. Both public generation methods go through generate, which builds the
 * POST request from system properties read on every call, encodes the prompt with
 * GeminiApiTypeEncoder, maps non-200 replies to StatusRuntimeException and returns one part list
 * per candidate. generateContent emits every part of every candidate once the whole reply has
 * arrived, while generateCode builds its own user message and yields one Content per candidate.
 * One lazily created HTTP client is shared by all instances.
 */
package com.android.studio.ml.experimental

import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.toHttpStatusCode
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptImpl
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.future.await

/** The experimental models of the Gemini REST API, by their [modelName] in the request path. */
enum class GeminiModels(val modelName: String, val outputTokenLimit: Int) {
  /**
   * The second value is what config() reports as the output token limit.
   */
  GEMINI_1_5_PRO_LONG_CONTEXT("gemini-1.5-pro", 8192),
  GEMINI_EXP("gemini-exp", 8192),
}

/**
 * A [Model] that sends prompts to the Gemini REST API's generateContent method. The API root is
 * read from the system property [ENDPOINT_PROPERTY]; an API key, if any, from [KEY_PROPERTY].
 */
class GeminiModel private constructor(private val model: GeminiModels) : Model {
  companion object {
    const val ENDPOINT_PROPERTY = "gemini.api.endpoint"
    const val KEY_PROPERTY = "gemini.api.key"

    /**
     * Created on the first request and shared by all models; only the connect timeout is set.
     */
    private val client: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build() }

    /**
     * The constructor is private, so instances come from here.
     */
    fun geminiModel(model: GeminiModels): Model = GeminiModel(model)
  }

  override fun config() = Model.ModelConfig(model.outputTokenLimit)

  /**
   * Not streamed: nothing is emitted until the whole reply is parsed, and the candidates' parts
   * are emitted one after another.
   */
  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    generate(prompt, config).flatten().forEach { emit(it) }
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
    // The answer instruction follows the user's query in the first text chunk.
    val answerForm =
      if (diffResponses) "Answer with a unified diff of the file." else "Answer with the new code only."
    // listOfNotNull drops the selection chunk when the selection is empty or is the whole file,
    // and the blob chunk when there is no blob.
    val chunks = listOfNotNull(
      Prompt.TextChunk("$userQuery\n$answerForm\n\nFile ${file.path}:", emptyList()),
      Prompt.CodeChunk("```\n${file.full}\n```", language, emptyList()),
      file.selected.takeIf { it.isNotEmpty() && it != file.full }
        ?.let { Prompt.TextChunk("Selected code:\n```\n$it\n```", emptyList()) },
      blob?.let { Prompt.BlobChunk(it.data, it.mimeType, emptyList(), null) },
    )
    // History messages come first and the new user message last; without history the prompt holds
    // only this message.
    val prompt = PromptImpl(history?.messages.orEmpty() + Prompt.UserMessage(chunks))
    // One Content per candidate: the texts of its parts joined, or its function call.
    return generate(prompt, config).map { parts ->
      parts.singleOrNull() as? Content.FunctionCall
        ?: Content.TextContent(parts.filterIsInstance<Content.TextContent>().joinToString("") { it.text })
    }
  }

  /** Sends [prompt] and returns the parts of each candidate of the answer. */
  private suspend fun generate(prompt: Prompt, config: GenerationConfig): List<List<Content>> {
    // Trailing slashes are trimmed so a root ending in '/' gives the same URL; a missing property
    // fails with FAILED_PRECONDITION before any network call.
    val root = System.getProperty(ENDPOINT_PROPERTY)?.trimEnd('/')
      ?: throw StatusRuntimeException(Status.FAILED_PRECONDITION, "$ENDPOINT_PROPERTY is not set")
    // The API key header is added only when its property is set.
    val request = HttpRequest.newBuilder(URI("$root/v1beta/models/${model.modelName}:generateContent"))
      .header("Content-Type", "application/json")
      .apply { System.getProperty(KEY_PROPERTY)?.let { header("x-goog-api-key", it) } }
      .POST(HttpRequest.BodyPublishers.ofString(GeminiApiTypeEncoder.toGeminiRequestJson(prompt, config)))
      .build()
    val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    // A body that is not parseable JSON or not an object gives null rather than throwing.
    val body = runCatching { JsonParser.parseString(response.body()).asJsonObject }.getOrNull()
    if (response.statusCode() != 200) {
      val error = body?.getAsJsonObject("error")
      // The error object's status name is preferred; failing that, the first non-OK Status whose
      // toHttpStatusCode equals the response code, else UNKNOWN. E.g. a 500 with no error object
      // takes the first non-OK Status mapped to 500.
      val status = error?.get("status")?.asString?.let { s -> Status.entries.firstOrNull { it.name == s } }
        ?: Status.entries.firstOrNull { it != Status.OK && it.toHttpStatusCode() == response.statusCode() } ?: Status.UNKNOWN
      // The message comes from error.message, else the raw body.
      throw StatusRuntimeException(status, error?.get("message")?.asString ?: response.body())
    }
    // A missing or empty candidates array throws, adding the prompt's blockReason when one is
    // given.
    val candidates = body?.getAsJsonArray("candidates")?.takeIf { it.size() > 0 }
      ?: throw NoSuchElementException(
        "No candidates" + (body?.getAsJsonObject("promptFeedback")?.get("blockReason")?.let { " (blocked: ${it.asString})" } ?: ""))
    // A candidate without content or parts yields an empty list, and parts toContent cannot read
    // are dropped.
    return candidates.map { candidate ->
      candidate.asJsonObject.getAsJsonObject("content")?.getAsJsonArray("parts").orEmpty().mapNotNull { toContent(it.asJsonObject) }
    }
  }

  private fun toContent(part: JsonObject): Content? {
    // Text wins when a part has both; a part with neither text nor functionCall gives null.
    part.get("text")?.let { return Content.TextContent(it.asString) }
    val call = part.getAsJsonObject("functionCall") ?: return null
    @Suppress("UNCHECKED_CAST")
    val args = Gson().fromJson(call.get("args") ?: JsonObject(), Map::class.java) as Map<String, Any?>
    return Content.FunctionCall(call.get("name").asString, args)
  }

  /**
   * Lets a missing array read as an empty list.
   */
  private fun com.google.gson.JsonArray?.orEmpty() = this?.toList().orEmpty()
}
