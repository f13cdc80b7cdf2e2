// Replacement for the cloudcode_pa service (not reachable here): a loopback HTTP server that keeps tiers, onboarding,
// settings, experiments and metrics, and answers generate / complete / transform through the model stand-in.
package cloudcode

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import model.ModelStandIn
import model.rootUri
import model.startLoopbackServer

/** The local cloudcode_pa service. [start] binds 127.0.0.1 on a free port and returns the root URI. */
object CloudCodeServer {
  /** The free tier (unpaid, project chosen by the service) and the standard tier (needs a user-chosen project). */
  const val FREE_TIER = "free-tier"
  const val STANDARD_TIER = "standard-tier"

  /** Experiment flags answered by listExperiments; tests and the launcher may change them (`-Dcloudcode.flags=a,b` turns a and b on). */
  val flags = ConcurrentHashMap<String, Any>(
    mapOf("AiPlugin__enable_free_tier" to true) + System.getProperty("cloudcode.flags").orEmpty().split(',').filter { it.isNotBlank() }.associateWith { true }
  )

  /** Projects with a paid subscription (project id to its tier id): loadCodeAssist naming one answers that tier. */
  val projectTiers = ConcurrentHashMap<String, String>()

  /** Every metrics batch the plug-in sent through recordCodeAssistMetrics, in order. */
  val recordedMetrics = CopyOnWriteArrayList<JsonObject>()

  private val gson = Gson()
  private val operations = ConcurrentHashMap<String, JsonObject>()
  private val settings = ConcurrentHashMap<String, JsonObject>()
  private val enabledServices = ConcurrentHashMap.newKeySet<String>()
  @Volatile private var onboarded: Pair<String, String>? = null // tier id to project id
  private var server: HttpServer? = null

  @Synchronized
  fun start(): URI = (server ?: startLoopbackServer("cloudcode-server", ::handle).also { server = it }).rootUri

  private fun handle(ex: HttpExchange) {
    try {
      val path = ex.requestURI.path
      val raw = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(ex.requestBody) else ex.requestBody
      val body = raw.readBytes().toString(Charsets.UTF_8)
      val req = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
      val answer: JsonObject? = when {
        path.startsWith("/v1internal/operations/") -> operations[path.removePrefix("/v1internal/")]
        // Service Usage calls share this root and are routed by path alone, whatever the HTTP
        // method, so a GET on a services/S:enable path enables S here, while the real Service
        // Usage API accepts enable only as a POST.
        path.startsWith("/v1/projects/") -> serviceUsage(path)
        else -> when (path.removePrefix("/v1internal:")) {
          "loadCodeAssist" -> loadCodeAssist(req)
          "onboardUser" -> onboardUser(req)
          "getCodeAssistGlobalUserSetting" -> setting(query(ex)["cloudaicompanionProject"].orEmpty())
          "setCodeAssistGlobalUserSetting" -> setSetting(req)
          "listExperiments" -> listExperiments()
          "recordCodeAssistMetrics" -> JsonObject().also { recordedMetrics += req }
          "generateChat" -> generateChat(req)
          "completeCode" -> complete(req, "COMPLETION")
          "generateCode" -> complete(req, "GENERATION")
          "transformCode" -> transform(req)
          else -> null
        }
      }
      if (answer == null) send(ex, 404, error(404, "NOT_FOUND", "No such method: $path"))
      else send(ex, 200, answer)
    } catch (e: Exception) {
      send(ex, 400, error(400, "INVALID_ARGUMENT", e.toString()))
    }
  }

  private fun tier(id: String) = JsonObject().apply {
    addProperty("id", id)
    addProperty("name", if (id == FREE_TIER) "Free" else "Standard")
    addProperty("isDefault", id == FREE_TIER)
    addProperty("userDefinedCloudaicompanionProject", id != FREE_TIER)
    add("privacyNotice", JsonObject().apply { addProperty("showNotice", id == FREE_TIER) })
  }

  private fun loadCodeAssist(req: JsonObject): JsonObject = JsonObject().apply {
    val asked = req.str("cloudaicompanionProject")
    val done = asked?.let { p -> projectTiers[p]?.let { it to p } } ?: onboarded
    if (done != null) {
      add("currentTier", tier(done.first))
      // A standard-tier user uses the project asked for; the free tier keeps the service's project.
      addProperty("cloudaicompanionProject", if (done.first == FREE_TIER || asked.isNullOrBlank()) done.second else asked)
    }
    add("allowedTiers", JsonArray().apply { add(tier(FREE_TIER)); add(tier(STANDARD_TIER)) })
  }

  private fun onboardUser(req: JsonObject): JsonObject {
    val tierId = req.str("tierId") ?: FREE_TIER
    val project = if (tierId == FREE_TIER) "free-tier-" + System.getProperty("user.name", "user") else req.str("cloudaicompanionProject")
    require(!project.isNullOrBlank()) { "tier $tierId needs a cloudaicompanionProject" }
    onboarded = tierId to project
    if (tierId != FREE_TIER) projectTiers[project] = tierId
    val op = JsonObject().apply {
      addProperty("name", "operations/" + UUID.randomUUID())
      addProperty("done", true)
      add("response", JsonObject().apply {
        add("cloudaicompanionProject", JsonObject().apply { addProperty("id", project); addProperty("name", project) })
      })
    }
    operations[op.str("name")!!] = op
    return op
  }

  private fun setting(project: String) = settings.getOrPut(project) {
    JsonObject().apply { addProperty("cloudaicompanionProject", project); addProperty("freeTierDataCollectionOptin", true) }
  }

  private fun setSetting(req: JsonObject): JsonObject {
    val s = setting(req.str("cloudaicompanionProject").orEmpty())
    req.entrySet().forEach { (k, v) -> s.add(k, v) }
    return s
  }

  private fun listExperiments() = JsonObject().apply {
    add("flags", JsonArray().apply {
      flags.forEach { (name, value) ->
        add(JsonObject().apply {
          addProperty("name", name)
          when (value) {
            is Boolean -> addProperty("boolValue", value)
            is Int, is Long -> addProperty("intValue", (value as Number).toLong())
            is Number -> addProperty("floatValue", value.toDouble())
            else -> addProperty("stringValue", value.toString())
          }
        })
      }
    })
  }

  private fun generateChat(req: JsonObject): JsonObject {
    val history = req.getAsJsonArray("history")?.map { it.asJsonObject.str("content").orEmpty() }.orEmpty()
    val answer = ModelStandIn.chat(history)
    // The web pages the question quotes that the answer repeats are the answer's citations.
    val urls = Regex("https?://[^\\s<>\"'`)\\]]+").findAll(history.lastOrNull().orEmpty()).map { it.value.trimEnd('.', ',', ';', ':') }
    return JsonObject().apply {
      addProperty("markdown", answer)
      add("citations", JsonArray().apply {
        urls.distinct().forEach { url ->
          val at = answer.indexOf(url)
          if (at >= 0) add(JsonObject().apply { addProperty("uri", url); addProperty("startIndex", at); addProperty("endIndex", at + url.length) })
        }
      })
    }
  }

  /** Prefix, selection and suffix of the current file, from its segments around the selected one. */
  private fun segments(req: JsonObject): Triple<String, String, String> {
    val segs = req.getAsJsonObject("ideContext")?.getAsJsonObject("currentFile")?.getAsJsonArray("segments")
      ?.map { it.asJsonObject }.orEmpty()
    val sel = segs.indexOfFirst { it.get("isSelected")?.asBoolean == true }.let { if (it < 0) segs.size else it }
    fun text(l: List<JsonObject>) = l.joinToString("") { it.str("content").orEmpty() }
    return Triple(text(segs.take(sel)), text(segs.drop(sel).take(1)), text(segs.drop(sel + 1)))
  }

  private fun complete(req: JsonObject, kind: String): JsonObject {
    val (prefix, selected, suffix) = segments(req)
    val text = ModelStandIn.complete(prefix + selected, suffix)
    // With prompt enhancement, a suggestion that repeats code of the prompt's file cites that file.
    val path = req.getAsJsonObject("ideContext")?.getAsJsonObject("currentFile")?.str("filePath")
    val recited = req.get("enablePromptEnhancement")?.asBoolean == true && text in prefix + selected + suffix
    return JsonObject().apply {
      add("suggestions", JsonArray().apply {
        if (text.isNotEmpty()) add(JsonObject().apply {
          addProperty("content", text); addProperty("score", 1.0)
          if (recited) add("promptCitations", JsonArray().apply {
            add(JsonObject().apply { addProperty("filepath", path); addProperty("startIndex", 0); addProperty("endIndex", text.length) })
          })
        })
      })
      add("processingDetails", JsonObject().apply { addProperty("cm", kind) })
    }
  }

  private fun transform(req: JsonObject): JsonObject {
    val (prefix, selected, suffix) = segments(req)
    val query = req.str("userPrompt")?.takeIf { it.isNotBlank() } ?: req.str("command").orEmpty()
    val newText = if (selected.isNotEmpty()) prefix + ModelStandIn.transform(query, selected) + suffix
    else ModelStandIn.transform(query, prefix + suffix)
    val path = req.getAsJsonObject("ideContext")?.getAsJsonObject("currentFile")?.str("filePath")
    return JsonObject().apply {
      add("workspaceChanges", JsonArray().apply {
        add(JsonObject().apply {
          add("files", JsonArray().apply {
            add(JsonObject().apply { addProperty("filePath", path); addProperty("newText", newText) })
          })
        })
      })
      add("processingDetails", JsonObject().apply { addProperty("cm", "TRANSFORMATION") })
    }
  }

  /** Service Usage: `GET v1/projects/P/services/S` tells whether S is enabled on P, `POST …/S:enable` enables it. */
  private fun serviceUsage(path: String): JsonObject {
    val name = path.removePrefix("/v1/").removeSuffix(":enable")
    // Any project and service name is accepted and recorded, with no check that either exists or
    // that the caller may change it, unlike the real Service Usage API.
    if (path.endsWith(":enable")) enabledServices += name
    val state = JsonObject().apply { addProperty("name", name); addProperty("state", if (name in enabledServices) "ENABLED" else "DISABLED") }
    // Enabling answers an operation that is already done and has no name, so nothing is ever
    // polled; the real Service Usage API returns a named long-running operation that may still be
    // running.
    return if (path.endsWith(":enable")) JsonObject().apply { addProperty("done", true); add("response", JsonObject().apply { add("service", state) }) } else state
  }

  private fun error(code: Int, status: String, message: String) = JsonObject().apply {
    add("error", JsonObject().apply {
      addProperty("code", code); addProperty("message", message); addProperty("status", status)
    })
  }

  private fun send(ex: HttpExchange, code: Int, json: JsonObject) {
    val bytes = gson.toJson(json).toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
    ex.responseHeaders.add("x-cloudaicompanion-trace-id", UUID.randomUUID().toString())
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  private fun query(ex: HttpExchange): Map<String, String> =
    ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
      URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

  private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
}
