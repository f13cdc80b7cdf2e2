package com.android.studio.ml.experimental

import com.google.gson.annotations.SerializedName

// The message types of the Gemini REST API that GeminiApiTypeEncoder writes with Gson.

/** One turn of the conversation: its [role] ("user", "model" or "function") and its [parts]. */
internal data class Message(
  @SerializedName("role") val role: String,
  @SerializedName("parts") val parts: List<Part>,
)

/** Binary content: the Base64-encoded [data] and its [mimeType]. */
internal data class InlineData(
  @SerializedName("data") val data: String,
  @SerializedName("mime_type") val mimeType: String,
)

/** The model's request to call the function [name] with [args]. */
internal data class FunctionCall(
  @SerializedName("name") val name: String,
  @SerializedName("args") val args: Map<String, Any?>,
)

/** The result of calling the function [name]. */
internal data class FunctionResponse(
  @SerializedName("name") val name: String,
  @SerializedName("response") val response: FunctionResponseContent,
)

internal data class FunctionResponseContent(
  @SerializedName("name") val name: String,
  @SerializedName("content") val content: String,
)
