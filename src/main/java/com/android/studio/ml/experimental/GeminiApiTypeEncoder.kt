/*
 * Turns a Prompt and its GenerationConfig into the JSON body of a Gemini request.
 * toGeminiRequestJson is the only public entry point. It maps each prompt message to a role-tagged
 * Message and copies the generation settings. It adds function declarations and a calling mode
 * only when the prompt declares functions, then serializes everything with Gson. The
 * @SerializedName keys on the private data classes fix the JSON field names, so renaming a Kotlin
 * property does not change the output.
 */
package com.android.studio.ml.experimental

import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Base64

/**
 * Holds no state; each call to toGeminiRequestJson builds its own Gson instance.
 */
object GeminiApiTypeEncoder {

  // start of function calling API data classes
  private data class GeminiRequest(
    @SerializedName("contents") val contents: List<Message>,
    @SerializedName("generationConfig") val generationConfig: GeminiGenerationConfig? = null,
    @SerializedName("tools") val tools: GeminiTools? = null,
    @SerializedName("tool_config") val toolConfig: GeminiToolConfig? = null,
  )

  private data class GeminiTools(
    @SerializedName("function_declarations") val functionDeclarations: List<FunctionDeclaration>
  )

  private data class FunctionDeclaration(
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("parameters") val parameters: Parameters,
  )

  private data class Parameters(
    @SerializedName("type") val type: String,
    @SerializedName("properties") val properties: Map<String, Property>,
    @SerializedName("required") val required: List<String>,
  )

  private data class Property(
    @SerializedName("type") val type: String,
    @SerializedName("description") val description: String,
    @SerializedName("enum") val enum: List<String>? = null,
  )

  private data class GeminiGenerationConfig(
    @SerializedName("stopSequences") val stopSequences: List<String> = emptyList(),
    @SerializedName("candidateCount") val candidateCount: Int? = null,
    @SerializedName("maxOutputTokens") val maxOutputTokens: Int? = null,
    @SerializedName("temperature") val temperature: Float? = null,
  )

  private data class GeminiToolConfig(
    @SerializedName("function_calling_config") val functionCallingConfig: FunctionCallingConfig
  )

  private data class FunctionCallingConfig(@SerializedName("mode") val mode: String) {
    // Uses the enum constant's name as the wire value, so a constant named AUTO is sent as "AUTO".
    constructor(mode: Prompt.FunctionCallingMode) : this(mode.name)
  }
  // end of function calling API data classes

  private fun toGeminiMessage(message: Prompt.Message, role: String) =
    Message(
      role = role,
      parts =
        message.chunks.map {
          // Text and code chunks both become plain text parts. Blob bytes are Base64-encoded into
          // a string and paired with the chunk's MIME type as inline data.
          when (it) {
            is Prompt.TextChunk -> Part(text = it.text)
            is Prompt.CodeChunk -> Part(text = it.text)
            is Prompt.BlobChunk ->
              Part(
                inlineData =
                  InlineData(
                    String(Base64.getEncoder().encode(it.data)),
                    it.mimeType.toString(),
                  )
              )
          }
        },
    )

  /**
   * Replays an earlier function call as a model turn that carries the call's name and arguments
   * unchanged.
   */
  private fun makeGeminiFunctionCallMessage(message: Prompt.FunctionCallMessage) =
    Message(
      role = "model",
      parts = listOf(Part(functionCall = FunctionCall(message.call.name, message.call.args))),
    )

  /**
   * Sends the result under the role "function", and uses the same name both in the outer response
   * and in its content.
   */
  private fun makeGeminiFunctionResponseMessage(message: Prompt.FunctionResponseMessage) =
    Message(
      role = "function",
      parts =
        listOf(
          Part(
            functionResponse =
              FunctionResponse(
                message.name,
                FunctionResponseContent(message.name, message.response),
              )
          )
        ),
    )

  private fun toGeminiGenerationConfig(config: GenerationConfig): GeminiGenerationConfig {
    return GeminiGenerationConfig(
      stopSequences = config.stopSequences,
      candidateCount = config.candidateCount,
      maxOutputTokens = config.maxOutputTokens,
      temperature = config.temperature,
    )
  }

  fun toGeminiRequestJson(prompt: Prompt, config: GenerationConfig): String {
    val messages =
      prompt.messages.mapNotNull {
        // Returning null here lets mapNotNull drop context messages. System messages go out with
        // the role "user", so the model sees them as ordinary user turns, in their original order.
        when (it) {
          is Prompt.ContextMessage -> null
          is Prompt.SystemMessage -> toGeminiMessage(it, "user")
          is Prompt.UserMessage -> toGeminiMessage(it, "user")
          is Prompt.ModelMessage -> toGeminiMessage(it, "model")
          is Prompt.FunctionCallMessage -> makeGeminiFunctionCallMessage(it)
          is Prompt.FunctionResponseMessage -> makeGeminiFunctionResponseMessage(it)
        }
      }

    val geminiConfig = toGeminiGenerationConfig(config)
    // When the prompt has no functions, tools and toolConfig are both null. Gson leaves null
    // fields out by default, so the JSON then has no tools or tool_config keys at all.
    val tools =
      if (prompt.functions.isNotEmpty()) {
        GeminiTools(prompt.functions.map { toFunctionDeclaration(it) })
      } else {
        null
      }
    val toolConfig =
      if (prompt.functions.isNotEmpty()) {
        GeminiToolConfig(FunctionCallingConfig(prompt.functionCallingMode))
      } else {
        null
      }

    // The same default drops null generation settings, such as an unset temperature. An empty
    // stopSequences list is still written as [].
    return Gson().toJson(GeminiRequest(messages, geminiConfig, tools, toolConfig))
  }

  private fun toFunctionDeclaration(function: Prompt.Function) =
    FunctionDeclaration(
      name = function.name,
      description = function.description,
      parameters =
        Parameters(
          type = "object",
          properties =
            function.parameters.associate {
              // associate keeps the last entry when two parameters share a name. An enum parameter
              // takes its type from enumType and lists its allowed values. Any other type uses its
              // own name and leaves enum null, so the key is omitted.
              it.name to
                Property(
                  type =
                    if (it.type is Prompt.FunctionParameterType.Enum)
                      it.type.enumType.name
                    else it.type.name,
                  description = it.description,
                  enum =
                    if (it.type is Prompt.FunctionParameterType.Enum)
                      it.type.values
                    else null,
                )
            },
          required = function.parameters.filter { it.required }.map { it.name },
        ),
    )
}
