// Stand-in for the language model's naming (cannot be rebuilt): names read from the code of the request itself.
package model

/** Names an identifier after its declared type or the call that makes its value, as the code around it tells. */
object NameSuggestions {
  private val target = Regex("rename the identifier `([A-Za-z_]\\w*)`", RegexOption.IGNORE_CASE)
  /** A Kotlin `val` or `var`, a Kotlin parameter, a Java variable or parameter. */
  private val declared =
    Regex("\\b(?:val|var)\\s+([A-Za-z_]\\w*)|[(,]\\s*([A-Za-z_]\\w*)\\s*:|\\b[A-Z]\\w*(?:<[^>]*>)?\\s+([a-z_]\\w*)\\s*[=;,)]")
  private const val HOLE = "nameHole"

  /**
   * The answer to a request for names about the last code block of [message]: names for the identifier it asks to rename,
   * one a line, or "old name, new name" lines for the variables and parameters it declares; null for any other request.
   */
  fun answer(message: String): String? {
    if (message.split("```").size < 3) return null
    val code = message.substringBeforeLast("```").substringAfterLast("```").substringAfter('\n')
    target.findAll(message).lastOrNull()?.let { return namesFor(it.groupValues[1], code).joinToString("\n") }
    if (!message.contains("old name, new name pairs", ignoreCase = true)) return null
    return declared.findAll(code).map { m -> m.groupValues.drop(1).first { it.isNotEmpty() } }.distinct()
      .mapNotNull { old -> namesFor(old, code).firstOrNull()?.let { "$old, $it" } }.joinToString("\n")
  }

  /** A name for the declaration whose name is missing between [prefix] (ending with `val `, `var ` or a type) and [suffix]. */
  fun declarationName(prefix: String, suffix: String): String? =
    if (!Regex("(\\b(val|var)|\\b[A-Z]\\w*(<[^>]*>)?)\\s+$").containsMatchIn(prefix)) null
    else namesFor(HOLE, prefix + HOLE + suffix).firstOrNull()

  /** Names for [identifier] in [code], from its type (`x: Counter`, `Counter x`) or its value (`x = Counter(…)`, `listOf(…)`). */
  private fun namesFor(identifier: String, code: String): List<String> {
    val id = Regex.escape(identifier)
    val patterns = listOf("\\b$id\\s*:\\s*([A-Za-z_]\\w*)", "\\b$id\\s*=\\s*(?:new\\s+)?([A-Za-z_]\\w*)\\s*[(<{]", "\\b([A-Z]\\w*)(?:<[^>]*>)?\\s+$id\\b")
    return patterns
      .flatMap { p -> Regex(p).findAll(code).map { it.groupValues[1] }.toList() }
      .map { it.removeSuffix("Of").replaceFirstChar(Char::lowercaseChar) }
      .filter { it != identifier }
      .distinct()
  }
}
