// Stand-in for the language model behind both back ends (cannot be rebuilt): answers from the request itself.
package model

/**
 * Every answer is made from what the request holds: chat quotes the user's last message and gives back the code the
 * prompt carries (or names the identifiers it asks names for, [NameSuggestions]), completion continues the text at the
 * caret, transform edits the given text as the query asks.
 */
object ModelStandIn {
  private val fence = Regex("```([\\w+#.-]*)[^\\n]*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)
  private val word = Regex("[A-Za-z_][A-Za-z0-9_]*")
  private val rename = Regex("rename\\s+`?([A-Za-z_]\\w*)`?\\s+to\\s+`?([A-Za-z_]\\w*)`?", RegexOption.IGNORE_CASE)

  /** [messages]: the texts of the conversation in order; the last one is the user's latest message. */
  fun chat(messages: List<String>): String {
    val last = messages.lastOrNull { it.isNotBlank() }?.trim() ?: return "I received an empty message."
    NameSuggestions.answer(last)?.let { return it }
    val question = fence.replace(last, "").trim().ifEmpty { last }
    val quote = question.lines().joinToString("\n") { "> $it" }
    val blocks = messages.flatMap { m -> fence.findAll(m).map { it.groupValues[1] to it.groupValues[2].trimEnd() } }
      .filter { it.second.isNotBlank() }.distinctBy { it.second }
    return buildString {
      append("You asked:\n\n").append(quote).append("\n\n")
      if (blocks.isEmpty()) {
        val words = word.findAll(question).map { it.value }.filter { it.length > 3 }.distinct().take(5).toList()
        append("Your message holds no code. ")
        if (words.isNotEmpty()) append("Its key words are: ").append(words.joinToString(", ") { "`$it`" }).append('.')
      } else {
        append(if (blocks.size == 1) "Here is the code from your prompt:" else "Here is the code from your prompt (${blocks.size} blocks):")
        blocks.forEach { (lang, code) -> append("\n\n```").append(lang).append('\n').append(code).append("\n```") }
      }
    }
  }

  /**
   * Continues the text between [prefix] and [suffix]: names a declaration whose name is missing, finishes a partly typed
   * word with the most used longer word of the file that starts with it, or else closes the brackets the prefix opened
   * and the suffix does not close.
   */
  fun complete(prefix: String, suffix: String): String {
    NameSuggestions.declarationName(prefix, suffix)?.let { return it }
    val partial = word.find(prefix.takeLast(64).reversed())?.takeIf { it.range.first == 0 }?.value?.reversed()
    if (partial != null) {
      val best = word.findAll(prefix.dropLast(partial.length) + " " + suffix).map { it.value }
        .filter { it.length > partial.length && it.startsWith(partial) }
        .groupingBy { it }.eachCount().maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenBy { -it.key.length })
      if (best != null) return best.key.substring(partial.length)
    }
    val open = ArrayDeque<Char>()
    for (c in prefix) when (c) {
      '(', '[', '{' -> open.addLast(c)
      ')', ']', '}' -> open.removeLastOrNull()
    }
    var nested = 0
    for (c in suffix) when (c) {
      '(', '[', '{' -> nested++
      ')', ']', '}' -> if (nested > 0) nested-- else open.removeLastOrNull()
    }
    if (open.isEmpty()) return ""
    val pairs = mapOf('(' to ')', '[' to ']', '{' to '}')
    val last = open.removeLast()
    if (last != '{') return pairs.getValue(last).toString()
    val indent = prefix.substringAfterLast('\n').takeWhile { it == ' ' || it == '\t' }
    return "\n$indent  \n$indent}"
  }

  /**
   * Edits [text] as [query] asks: "rename a to b" renames the identifier, otherwise the query is written above the
   * code as a comment in the code's comment style and trailing blanks are removed.
   */
  fun transform(query: String, text: String): String {
    rename.find(query)?.let { m ->
      val (from, to) = m.destructured
      return Regex("\\b${Regex.escape(from)}\\b").replace(text, to)
    }
    val indent = text.lines().firstOrNull { it.isNotBlank() }?.takeWhile { it == ' ' || it == '\t' } ?: ""
    val hash = Regex("^\\s*(def |import |#)", RegexOption.MULTILINE).containsMatchIn(text) && !text.contains("//")
    val xml = text.trimStart().startsWith("<")
    val note = query.trim().removePrefix("/").lines().joinToString(" ").ifBlank { "edited" }
    val comment = when {
      xml -> "$indent<!-- $note -->"
      hash -> "$indent# $note"
      else -> "$indent// $note"
    }
    return comment + "\n" + text.lines().joinToString("\n") { it.trimEnd() }
  }
}
