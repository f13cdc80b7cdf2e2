package com.android.studio.ml.bot.verified

import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir

/** Gives a curated ("verified") answer for a query, when one exists. */
interface VerifiedResponseHandler {
  suspend fun getReply(query: String): String?
}

/**
 * Verified answers kept with the project, in `.aiverified.json` at the project root: a JSON object
 * from question to answer. A query matches a question ignoring case, surrounding blanks and
 * trailing punctuation. The file is read on each query, so edits apply at once.
 */
class LocalVerifiedResponseHandler(private val project: Project) : VerifiedResponseHandler {
  override suspend fun getReply(query: String): String? {
    val file = project.guessProjectDir()?.findChild(FILE_NAME) ?: return null
    val answers = runCatching {
      JsonParser.parseString(String(file.contentsToByteArray(), Charsets.UTF_8)).asJsonObject
        .entrySet().associate { (question, answer) -> normalize(question) to answer.asString }
    }.onFailure { Logger.getInstance(LocalVerifiedResponseHandler::class.java).warn("Bad $FILE_NAME", it) }
      .getOrNull() ?: return null
    return answers[normalize(query)]
  }

  private fun normalize(text: String) = text.trim().trimEnd('?', '.', '!').trim().lowercase()

  companion object {
    const val FILE_NAME = ".aiverified.json"
  }
}

/** What to do with the generated answer when a verified one arrives. */
enum class VerifiedResponseAction {
  /** Show the verified answer besides the generated one. */
  APPEND,
  /** Show the verified answer instead of the generated one. */
  REPLACE,
  /** Show neither. */
  SKIP,
}

/**
 * A verified answer as the back end sends it: optionally a first line `[REPLACE]`, `[SKIP]` or
 * `[APPEND]` naming the [action] (APPEND when absent), then the answer [text].
 */
data class VerifiedResponse(val action: VerifiedResponseAction, val text: String) {
  companion object {
    private val HEADER = Regex("""^\s*\[(APPEND|REPLACE|SKIP)]\s*\n?""", RegexOption.IGNORE_CASE)

    fun parse(text: String): VerifiedResponse {
      val header = HEADER.find(text) ?: return VerifiedResponse(VerifiedResponseAction.APPEND, text)
      return VerifiedResponse(VerifiedResponseAction.valueOf(header.groupValues[1].uppercase()), text.substring(header.range.last + 1))
    }
  }
}
