package com.android.studio.ml.devmode

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Recorded model exchanges: the last one of each [DevModeDataType] and the [storage] that dev mode
 * plays back from. The storage is a JSON-lines file, `~/.dev-cache.jsonl` unless another is loaded.
 */
object DevModeCache {
  /** One request and its answer: [key] identifies the whole request, [question] its last query. */
  data class Entry(val type: DevModeDataType, val key: String, val question: String, val parts: List<Part>)

  /** A piece of an answer: text, or a function call with [args]. */
  data class Part(val text: String? = null, val call: String? = null, val args: Map<String, Any?>? = null)

  private val last = ConcurrentHashMap<DevModeDataType, Entry>()

  val storage = Storage(File(System.getProperty("user.home"), ".dev-cache.jsonl"))

  /** Notes a finished exchange; saves it right away if its type is in [DevModeDataType.autoSave]. */
  fun record(entry: Entry) {
    last[entry.type] = entry
    if (entry.type in DevModeDataType.autoSave) storage.save(entry)
  }

  /** The cached answer for [key] (or for [question] only) under the current playback behavior. */
  fun lookup(type: DevModeDataType, key: String, question: String): Entry? {
    val behavior = DevModePlayback.behavior
    val found =
      when (behavior) {
        DevModePlayback.Live -> return null
        DevModePlayback.TestQueryOnly -> storage.findByQuestion(type, question)
        else -> storage.find(type, key)
      }
    if (found == null && behavior != DevModePlayback.Replay) {
      throw IllegalStateException("Dev mode ($behavior): no cached ${type.name} answer for: ${question.take(200)}")
    }
    return found
  }

  /** Saves the last exchange of each of [types] (all types when empty); returns the newest question. */
  fun saveLast(types: Set<DevModeDataType>): String? {
    val saved = (types.ifEmpty { DevModeDataType.entries.toSet() }).mapNotNull { last[it] }
    saved.forEach { storage.save(it) }
    return saved.lastOrNull()?.question
  }

  class Storage(private var file: File) {
    private val gson = Gson()
    private val entries = LinkedHashMap<String, Entry>()
    private val accessed = HashSet<String>()
    private var loaded = false

    private fun id(type: DevModeDataType, key: String) = "${type.name}\n$key"

    @Synchronized
    private fun ensureLoaded() {
      if (loaded) return
      loaded = true
      if (file.isFile) read(file)
    }

    private fun read(from: File): Int {
      var count = 0
      from.forEachLine { line ->
        if (line.isNotBlank()) {
          val entry = gson.fromJson(line, Entry::class.java)
          entries[id(entry.type, entry.key)] = entry
          count++
        }
      }
      return count
    }

    /** Replaces the cache with the entries of [file], where later saves then go; returns their count. */
    @Synchronized
    fun load(file: File): Int {
      entries.clear()
      accessed.clear()
      this.file = file
      loaded = true
      return read(file)
    }

    /** Writes the entries played back in this session to [file]; returns their count. */
    @Synchronized
    fun prune(file: File): Int {
      ensureLoaded()
      val used = entries.filterKeys { it in accessed }.values
      file.parentFile?.mkdirs()
      file.writeText(used.joinToString("") { gson.toJson(it) + "\n" })
      return used.size
    }

    @Synchronized
    fun save(entry: Entry) {
      ensureLoaded()
      entries[id(entry.type, entry.key)] = entry
      file.parentFile?.mkdirs()
      file.appendText(gson.toJson(entry) + "\n")
    }

    @Synchronized
    fun find(type: DevModeDataType, key: String): Entry? {
      ensureLoaded()
      val id = id(type, key)
      return entries[id]?.also { accessed += id }
    }

    @Synchronized
    fun findByQuestion(type: DevModeDataType, question: String): Entry? {
      ensureLoaded()
      val hit = entries.entries.lastOrNull { it.value.type == type && it.value.question == question } ?: return null
      accessed += hit.key
      return hit.value
    }
  }
}
