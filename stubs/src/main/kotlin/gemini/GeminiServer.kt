// Replacement for the Gemini REST API (not reachable here): a loopback HTTP server answering generateContent through
// the model stand-in.
package gemini

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URI
import model.ModelStandIn
import model.rootUri
import model.startLoopbackServer

/** The local Gemini API. [start] binds 127.0.0.1 on a free port and returns the root URI. */
object GeminiServer {
  /**
   * Only generateContent matches, so streamGenerateContent, countTokens and the other methods the
   * real API serves get 404 here; the model named in the path is never used.
   */
  private val method = Regex("/v1beta/models/([^/:]+):generateContent")
  private var server: HttpServer? = null

  @Synchronized
  fun start(): URI = (server ?: startLoopbackServer("gemini-server", ::handle).also { server = it }).rootUri

  /**
   * No API key is checked, whereas the real API rejects requests that carry none.
   */
  private fun handle(ex: HttpExchange) {
    try {
      val (code, answer) = when {
        method.matchEntire(ex.requestURI.path) == null -> 404 to error(404, "NOT_FOUND", "No method ${ex.requestURI.path}")
        ex.requestMethod != "POST" -> 405 to error(405, "INVALID_ARGUMENT", "generateContent takes POST")
        else -> {
          val req = runCatching { JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject }.getOrNull()
          val contents = req?.getAsJsonArray("contents")
          if (contents == null || contents.isEmpty) 400 to error(400, "INVALID_ARGUMENT", "contents must not be empty")
          else 200 to generateContent(contents, req.getAsJsonObject("generationConfig") ?: JsonObject())
        }
      }
      val bytes = answer.toString().toByteArray()
      ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
      ex.sendResponseHeaders(code, bytes.size.toLong())
      ex.responseBody.use { it.write(bytes) }
    } finally {
      ex.close()
    }
  }

  /** The model's answer to the conversation [contents]: the texts of its parts, the last being the user's latest turn. */
  private fun generateContent(contents: JsonArray, config: JsonObject): JsonObject {
    val texts = contents.map { turn ->
      turn.asJsonObject.getAsJsonArray("parts")?.mapNotNull { part ->
        val p = part.asJsonObject
        p.get("text")?.asString
          ?: (p.getAsJsonObject("inline_data") ?: p.getAsJsonObject("inlineData"))?.let { "[${(it.get("mime_type") ?: it.get("mimeType"))?.asString} attachment]" }
          ?: p.getAsJsonObject("functionResponse")?.getAsJsonObject("response")?.get("content")?.asString
      }.orEmpty().joinToString("\n")
    }
    var text = ModelStandIn.chat(texts)
    var finish = "STOP"
    config.getAsJsonArray("stopSequences")?.map { it.asString }?.filter { it.isNotEmpty() }
      ?.mapNotNull { stop -> text.indexOf(stop).takeIf { it >= 0 } }?.minOrNull()?.let { text = text.substring(0, it) }
    // A token is taken as about four characters.
    config.get("maxOutputTokens")?.asInt?.let { max -> if (text.length > max * 4) { text = text.take(max * 4); finish = "MAX_TOKENS" } }
    val count = config.get("candidateCount")?.asInt?.coerceIn(1, 8) ?: 1
    // The answer has no usageMetadata, which real generateContent responses include.
    return JsonObject().apply {
      add("candidates", JsonArray().apply {
        repeat(count) { i ->
          add(JsonObject().apply {
            add("content", JsonObject().apply {
              addProperty("role", "model")
              add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", text) }) })
            })
            addProperty("finishReason", finish)
            addProperty("index", i)
          })
        }
      })
    }
  }

  private fun error(code: Int, status: String, message: String) = JsonObject().apply {
    add("error", JsonObject().apply {
      addProperty("code", code)
      addProperty("message", message)
      addProperty("status", status)
    })
  }
}
