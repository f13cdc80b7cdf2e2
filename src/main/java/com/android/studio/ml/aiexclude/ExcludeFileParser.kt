package com.android.studio.ml.aiexclude

/**
 * Reads the rules of an `.aiexclude` file: one path pattern per line, in the style of
 * `.gitignore`. Blank lines and `#` comments are skipped; `\#` and `\ ` escape a leading hash and
 * trailing blanks; trailing blanks are otherwise dropped.
 */
object ExcludeFileParser {
  fun parseExcludeRules(content: String): List<String> =
    content.lineSequence()
      .map { it.trimStart() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .map { line ->
        val trimmed = line.trimEnd()
        val keep = if (trimmed.endsWith("\\") && line.length > trimmed.length) trimmed + " " else trimmed
        keep.replace("\\ ", " ").removePrefix("\\")
      }
      .filter { it.isNotEmpty() }
      .toList()
}
