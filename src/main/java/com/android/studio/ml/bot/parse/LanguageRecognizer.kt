/*
 * Guesses the language of a code snippet and returns a MimeType, or null when the text does not
 * look like code. recognize works in stages, and the earliest match wins. It first checks hints in
 * the preceding prose, then a Markdown language name on the first line, then cheap prefix checks
 * for Kotlin, XML, JSON, SQL, ProGuard and shebang lines. Last comes one character scan, driven by
 * RecognizerState, that steps over comments, strings and char literals while counting Java, Kotlin
 * and AIDL keywords and semicolons. Many distinctive tokens end the scan early; otherwise the
 * counts, together with the TOML and properties checks, decide the result.
 */
package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromMarkdownLanguageName

/**
 * Holds no fields, and every counter lives in locals of recognize, so one instance can serve any
 * number of calls.
 */
class LanguageRecognizer {

  /**
   * source is the snippet and previous is the text just before it; because each check returns at
   * once, the order of the checks below sets precedence.
   */
  fun recognize(source: String, previous: String? = null): MimeType? {
    val code = source.trim()

    // First use any context from the previous sentence to recognize this language
    // (no point continuing if the language is in a previous part)
    if (previous != null) {
      // Checked before any language name, so "The Python output:" yields TEXT rather than PYTHON.
      if (previous.trim().endsWith("output:", ignoreCase = true)) {
        return MimeType.TEXT
      } else {
        // "build.gradle.kts" must be tested before "build.gradle", which is its prefix; reversed,
        // Kotlin scripts would be reported as Groovy.
        if (previous.contains("build.gradle.kts")) {
          return MimeType.GRADLE_KTS
        } else if (previous.contains("build.gradle") || previous.contains("Gradle file")) {
          return MimeType.GRADLE
        }

        if (previous.contains("manifest file:")) {
          return MimeType.MANIFEST
        }

        // contains is a cheap prefilter; the word-boundary regex then rejects words such as
        // "AIDLs", and DOT_MATCHES_ALL lets the prose span several lines.
        if (previous.contains("AIDL") && Regex(".*\\bAIDL\\b.*", RegexOption.DOT_MATCHES_ALL).matches(previous)) {
          return MimeType.AIDL
        }

        if (previous.contains("SQL") && Regex(".*\\bSQL\\b.*", RegexOption.DOT_MATCHES_ALL).matches(previous)) {
          return MimeType.SQL
        }

        if (previous.contains("regular expression")) {
          return MimeType.REGEX
        }

        if (previous.contains("properties file")) {
          return MimeType.PROPERTIES
        }

        // The trailing space in "a proto " and "the proto " keeps phrases such as "a prototype"
        // from matching.
        if (previous.contains("proto file") || previous.contains("protobuf") ||
            previous.contains("a proto ") || previous.contains("the proto ")) {
          return MimeType.PROTO
        }

        // Plain case-sensitive substring tests, taken in order, so "JavaScript and TypeScript"
        // yields JAVASCRIPT.
        if (previous.contains("Python")) return MimeType.PYTHON
        if (previous.contains("JavaScript")) return MimeType.JAVASCRIPT
        if (previous.contains("TypeScript")) return MimeType.TYPESCRIPT
        if (previous.contains("Rust")) return MimeType.RUST
        if (previous.contains("AGSL")) return MimeType.AGSL
        if (previous.contains("Dart") || previous.contains("Flutter")) return MimeType.DART
        if (previous.contains("Ruby")) return MimeType.RUBY
        if (previous.contains("PHP")) return MimeType.PHP
        if (previous.contains("JavaScript")) return MimeType.JAVASCRIPT
        if (previous.contains("Scala")) return MimeType.SCALA
        if (previous.contains("Matlab")) return MimeType.MATLAB
      }
    }

    // A single line that is a URL or plain words isn't code; otherwise
    // try the first line as a Markdown language name.
    val nl = code.indexOf('\n')
    // A one-line snippet that is a URL or only letters and spaces counts as prose, e.g. "hello
    // world" gives null, while "x = 1" goes on.
    if (nl == -1) {
      if (code.startsWith("http://") || code.startsWith("https://")) {
        return null
      }
      if (code.all { it.isLetter() || it.isWhitespace() }) {
        return null
      }
    } else {
      // The first line may be a fence language tag; if fromMarkdownLanguageName maps it to a
      // MimeType, that result is returned.
      val firstLine = code.substring(0, nl)
      val fromMarkdown = MimeType.fromMarkdownLanguageName(firstLine)
      if (fromMarkdown != null) {
        return fromMarkdown
      }
    }

    // Fast check: kotlin
    if (code.startsWith("fun ") || code.startsWith("val ")) {
      return MimeType.KOTLIN
    }

    // Fast check: xml
    if (code.startsWith("<")) {
      // Any snippet starting with "<" returns in this block, so later checks never see it;
      // manifest tags are tested before svg, and anything else is plain XML.
      if (code.contains("<manifest") || code.contains("<uses-permission") || code.contains("<application") ||
          code.contains("<activity") || code.contains("<meta-data")) {
        return MimeType.MANIFEST
      }

      if (code.contains("<svg")) {
        return MimeType.SVG
      }

      return MimeType.XML
    }

    // Fast check: json
    if (code.startsWith("{") && code.endsWith("}") && code.contains(":")) {
      return MimeType.JSON
    }
    if (code.startsWith("[") && code.endsWith("]") && code.contains(":")) {
      return MimeType.JSON
    }

    // Fast check: sql queries
    if (code.startsWith("SELECT")) {
      // Prefixes are case-sensitive and need FROM and WHERE (or VALUES), so a lowercase or partial
      // query falls through to the scan.
      if (Regex("SELECT.*\\bFROM\\b.*\\bWHERE\\b.*", RegexOption.DOT_MATCHES_ALL).matches(code)) {
        return MimeType.SQL
      }
    }
    if (code.startsWith("INSERT INTO")) {
      if (Regex("INSERT INTO\\s+.*\\bVALUES\\b.*", RegexOption.DOT_MATCHES_ALL).matches(code)) {
        return MimeType.SQL
      }
    }

    // Fast check: proguard
    if ((code.startsWith("-") || code.startsWith("#")) &&
        (code.contains("-keep") || code.contains("-dontshrink") || code.contains("{ *; }"))) {
      // Requires both a leading "-" or "#" and a ProGuard directive, so an ordinary "#" comment
      // alone does not match.
      return MimeType.PROGUARD
    }

    // Check shebang line
    if (code.startsWith("#!/")) {
      // Only the first line is examined, e.g. "#!/bin/bash" gives SHELL and "#!/usr/bin/env
      // python3" gives PYTHON; other interpreters fall through to the scan.
      val firstLineEnd = code.indexOf('\n')
      val firstLine = code.substring(0, if (firstLineEnd == -1) code.length else firstLineEnd)
      if (firstLine.endsWith("/bash") ||
          firstLine.endsWith("/ksh") ||
          firstLine.endsWith("/sh")) {
        return MimeType.SHELL
      } else {
        if (firstLine.contains("python")) {
          return MimeType.PYTHON
        }
        if (firstLine.contains("rustc")) {
          return MimeType.RUST
        }
      }
    }

    // Scanner state for the loop below; the counters feed only the final decision after the loop.
    var c: Char // current char
    var semicolons = 0 // how many semicolon punctuation ";" we encounter
    var seenJavaSpecific = 0
    var seenKotlinSpecific = 0
    var seenAidlSpecific = 0
    var seenNonKeywordCode = false // have we seen anything that looks like code?
    var seenJavaNonKotlin = false // have we seen a body keyword such as return or if?
    var state: RecognizerState = RecognizerState.INIT
    var commentDepth = 0 // Kotlin block comments can be nested
    var i = 0
    val end = code.length
    // i normally advances by one at the bottom; branches that consume several characters adjust i
    // themselves and use continue.
    while (i < end) {
      c = code[i]

      when (state) {
        RecognizerState.INIT -> {
          when (c) {
            ';' -> semicolons++
            '/' -> {
              state = RecognizerState.INIT_SLASH
            }
            '"' -> {
              // A Kotlin raw string opener ends the scan at once.
              if (code.startsWith("\"\"\"", i)) {
                return MimeType.KOTLIN
              }
              state = RecognizerState.IN_STRING
            }
            '\'' -> {
              state = RecognizerState.IN_CHAR
            }
            '=' -> {
              seenNonKeywordCode = true
            }
            '.' -> {
              // Look for .. ranges. Not supported in Java, but in Kotlin
              // Skip varargs ("...")
              if (code.startsWith("..", i) && !code.startsWith("...", i) &&
                  i > 0 && code[i - 1] != '.'
              ) {
                // Matches a range such as "1..10"; "..." varargs and the later dots of "..." are
                // excluded by the lookahead and the check on the previous character.
                return MimeType.KOTLIN
              }
            }
            '`' -> {
              return MimeType.KOTLIN
            }
            '!' -> {
              // Non-null assertion and identity inequality are Kotlin-only operators.
              if (code.startsWith("!!", i) || code.startsWith("!==", i)) {
                return MimeType.KOTLIN
              }
            }
            '&', '^', '|' -> {
              // check for fast exits
              if (i < end - 1 && i > 0 &&
                  code[i + 1] != c && code[i - 1] != c
              ) {
                // Is it java? it doesn't appear in Kotlin
                return MimeType.JAVA
              }
            }
            '?' -> {
              // Safe-call and elvis operators are Kotlin-only.
              if (code.startsWith("?.", i) || code.startsWith("?:", i)) {
                return MimeType.KOTLIN
              }
            }
            '(' -> {
              // An identifier character before "(" and a closing ")" later in the text count as a
              // call.
              if (i > 0 && Character.isJavaIdentifierPart(code[i - 1])) {
                val endOfParens = code.indexOf(')', i + 1)
                if (endOfParens != -1) {
                  // Looks like a call
                  seenNonKeywordCode = true
                }
              }
            }
            else -> {
              // The inner loop leaves i on the first character after the identifier; the continue
              // at the end skips the bottom i++ so that character is still examined.
              if (Character.isJavaIdentifierStart(c)) {
                // accumulate an identifier
                val startIndex = i
                while (i < end && Character.isJavaIdentifierPart(code[i])) {
                  i++
                }
                val identifier = code.substring(startIndex, i)
                // The Kotlin list is consulted first, so "fun" and "val" count as Kotlin-specific
                // and never reach the common-keyword branch.
                if (isKotlinSpecificKeyword(identifier)) {
                  seenKotlinSpecific++
                } else if (isJavaSpecificKeyword(identifier)) {
                  seenJavaSpecific++
                } else if (isAidlSpecificKeyword(identifier)) {
                  seenAidlSpecific++
                } else if (identifier[0].isUpperCase() && i < end - 1 && code[i] == '?') {
                  return MimeType.KOTLIN
                } else if (identifier == "data" && code.startsWith("data class", startIndex)) {
                  return MimeType.KOTLIN
                } else if (identifier == "enum" && code.startsWith("enum class", startIndex)) {
                  return MimeType.KOTLIN
                } else if (identifier == "ann" && code.startsWith("enum class", startIndex)) {
                  return MimeType.KOTLIN
                } else if (identifier == "syntax" &&
                           (code.startsWith("syntax = \"proto2\";", startIndex) ||
                            code.startsWith("syntax = \"proto3\";", startIndex))) {
                  // A proto2 or proto3 syntax declaration identifies a protobuf file.
                  return MimeType.PROTO
                } else {
                  // "namespace" needs "using " just before it (startIndex >= 6 guards the
                  // lookback). "message" must start its line, and the character at offset 8 is the
                  // first letter of the name, e.g. "message Person {" gives PROTO.
                  when (identifier) {
                    "annotation" ->
                      if (code.startsWith("annotation class", startIndex)) return MimeType.KOTLIN
                    "data" ->
                      if (code.startsWith("data class", startIndex)) return MimeType.KOTLIN
                    "enum" ->
                      if (code.startsWith("enum class", startIndex)) return MimeType.KOTLIN
                    "namespace" ->
                      if (startIndex >= 6 && code.startsWith("using ", startIndex - 6)) return MimeType.CPP
                    "message" ->
                      if (isFirstOnLine(code, startIndex) && startIndex + 8 < end &&
                          code[startIndex + 8].isUpperCase()) return MimeType.PROTO
                    "include" ->
                      if (startIndex > 0 && code[startIndex - 1] == '#') {
                        // "include" is 7 characters long, so start skips the word and then any
                        // whitespace.
                        var start = startIndex + 7 // after "include"
                        while (start < end && code[start].isWhitespace()) {
                          start++
                        }
                        // Picks the closing delimiter from the opening one: '>' for <...>, '"' for
                        // quoted names, otherwise the end of the line.
                        val endChar =
                          if (code.startsWith("<", start)) '>'
                          else if (code.startsWith("\"", start)) '"'
                          else '\n'
                        val startEnd = code.indexOf(endChar, start + 1)
                        if (startEnd != -1) {
                          // e.g. "#include <stdio.h>" finds ".h" before '>' and defers to
                          // guessCppOrC, while "#include <vector>" gives CPP; with no closing
                          // delimiter the scan simply goes on.
                          if (code.startsWith(".h", startEnd - 2)) {
                            return guessCppOrC(code)
                          } else {
                            return MimeType.CPP
                          }
                        }
                      }
                    "define", "ifndef", "ifdef" ->
                      if (startIndex > 0 && code[startIndex - 1] == '#') return guessCppOrC(code)
                    "NULL" -> return MimeType.C
                    else ->
                      if (isCommonJavaOrKotlinKeyword(identifier)) {
                        // Common keywords show the text is code; body keywords also set
                        // seenJavaNonKotlin, which only affects the AIDL choice at the end.
                        seenNonKeywordCode = true
                        if (isBodyKeyword(identifier)) {
                          seenJavaNonKotlin = true
                        }
                      }
                  }
                }
                continue
              }
            }
          }
        }
        // The character after a '/' decides between a line comment, a block comment and division.
        RecognizerState.INIT_SLASH -> {
          when (c) {
            '/' -> {
              // line comment
              seenNonKeywordCode = true // a comment counts as code
              state = RecognizerState.LINE_COMMENT
            }
            '*' -> {
              commentDepth++
              state = RecognizerState.BLOCK_COMMENT
            }
            else -> state = RecognizerState.INIT // divide
          }
        }
        RecognizerState.LINE_COMMENT -> {
          if (c == '\n') {
            state = RecognizerState.INIT
          }
        }
        RecognizerState.BLOCK_COMMENT -> {
          when (c) {
            '/' -> state = RecognizerState.BLOCK_COMMENT_SLASH
            '*' -> state = RecognizerState.BLOCK_COMMENT_ASTERISK
          }
        }
        RecognizerState.BLOCK_COMMENT_SLASH -> {
          if (c == '*') {
            commentDepth++
          }
          if (c != '/') {
            state = RecognizerState.BLOCK_COMMENT
          }
        }
        RecognizerState.BLOCK_COMMENT_ASTERISK -> {
          when (c) {
            '/' -> {
              seenNonKeywordCode = true
              if (--commentDepth == 0) {
                state = RecognizerState.INIT
              } else {
                state = RecognizerState.BLOCK_COMMENT
              }
            }
            '*' -> {
              // Note: a stack of "*" doesn't decrement depth
              state = RecognizerState.BLOCK_COMMENT_ASTERISK
            }
            else -> {
              state = RecognizerState.BLOCK_COMMENT
            }
          }
        }
        // A backslash moves to the escape state so that an escaped quote does not end the string.
        RecognizerState.IN_STRING -> {
          when (c) {
            '\\' -> state = RecognizerState.IN_STRING_ESCAPE
            '"' -> {
              seenNonKeywordCode = true
              state = RecognizerState.INIT
            }
          }
        }
        RecognizerState.IN_STRING_ESCAPE -> {
          // skip to next char
          state = RecognizerState.IN_STRING
        }
        // A unicode escape skips 6 characters (the backslash, "u" and four digits) and then
        // expects the closing quote; e.g. '\n' stays here on the backslash, moves to AFTER_CHAR on
        // 'n' and returns to INIT on the quote.
        RecognizerState.IN_CHAR -> {
          if (c == '\\' && code.startsWith("\\u", i)) {
            // unicode char
            i += 6
            state = RecognizerState.AFTER_CHAR
            continue
          }
          // a plain backslash escape stays here to consume the escaped char
          if (c != '\\') {
            state = RecognizerState.AFTER_CHAR
          }
        }
        RecognizerState.AFTER_CHAR -> {
          if (c == '\'') {
            // end of char
            seenNonKeywordCode = true
            state = RecognizerState.INIT
          }
        }
      }
      i++
    }

    // Gradle blocks win over all counts; a Kotlin keyword or implementation(" selects KTS, so
    // "dependencies { implementation 'x' }" gives GRADLE.
    return if (code.contains("dependencies {") || code.contains("android {")) {
      if (seenKotlinSpecific > 0 || code.contains("implementation(\"")) {
        MimeType.GRADLE_KTS
      } else {
        // If there's no Kotlin specific keywords assume Groovy
        // (main difference is parentheses around dependencies)
        MimeType.GRADLE
      }
    } else if (seenJavaSpecific == 0 && semicolons == 0 && seenKotlinSpecific == 0) {
      // Reached only with no Java or Kotlin keywords and no semicolons, so config formats are
      // tried before the code fallback, e.g. "a = 1\nb = 2" gives TOML.
      if (isToml(code)) {
        MimeType.TOML
      } else if (isPropertiesFile(code)) {
        MimeType.PROPERTIES
      } else if (seenNonKeywordCode) {
        if (seenJavaSpecific + semicolons > seenKotlinSpecific) {
          // If it only has a few Java-specific keywords, such as "static", with no seen
          // body context (such as parameters), it could be AIDL
          if ((seenAidlSpecific >= 1 && !seenJavaNonKotlin) || code.contains("@nullable")) {
            MimeType.AIDL
          } else {
            MimeType.JAVA
          }
        } else {
          MimeType.KOTLIN
        }
      } else {
        // Nothing code-like was seen, e.g. several lines of plain prose.
        null
      }
    } else {
      if (seenNonKeywordCode) {
        // Java keywords plus semicolons are weighed against Kotlin keywords, and ties go to
        // Kotlin. An AIDL keyword with no if, else, while or return, e.g. "oneway interface IFoo {
        // void f(); }", gives AIDL.
        if (seenJavaSpecific + semicolons > seenKotlinSpecific) {
          // If it only has a few Java-specific keywords, such as "static", with no seen
          // body context (such as parameters), it could be AIDL
          if ((seenAidlSpecific >= 1 && !seenJavaNonKotlin) || code.contains("@nullable")) {
            MimeType.AIDL
          } else {
            MimeType.JAVA
          }
        } else {
          MimeType.KOTLIN
        }
      } else {
        null
      }
    }
  }

  /**
   * Any C++ marker anywhere in the text, comments included, gives CPP; otherwise C.
   */
  private fun guessCppOrC(code: String): MimeType {
    return if (code.contains("virtual") || code.contains("class") ||
               code.contains("using namespace") || code.contains("std::") ||
               code.contains("extern \"C\"") || code.contains("::~")) {
      MimeType.CPP
    } else {
      MimeType.C
    }
  }

  private fun isToml(code: String): Boolean {
    // Decides on the first line that isn't blank or a comment: either a
    // [section] header or a key = value pair with a non-empty value.
    // "#include" lines are rejected since they indicate C/C++ code.
    val n = code.length
    var i = 0
    while (i < n) {
      val c = code[i]
      if (c.isWhitespace()) {
        if (c == '\n' || c == '\r') {
          // move on to the next line
        } else {
          // Indentation before the first meaningful line rejects TOML.
          return false
        }
      } else if (c == '#') {
        if (code.startsWith("#include ", i)) return false // C, C++
        val startEnd = code.indexOf('\n', i)
        if (startEnd != -1) {
          // Jumps to the newline, and the i++ below moves past it.
          i = startEnd
        } else {
          return false
        }
      } else if (c == '[') {
        i++
        val sectionEnd = code.indexOf(']', i)
        if (sectionEnd != -1) {
          val section = code.substring(i, sectionEnd)
          // The header must be identifier characters only, so "[versions]" is accepted and "[1,
          // 2]" is rejected.
          if (section.isNotEmpty() && section.all { Character.isJavaIdentifierPart(it) }) return true
        }
        return false
      } else {
        val lineEnd = code.indexOf('\n', i).let { if (it == -1) n else it }
        val equal = code.indexOf('=', i)
        // equal <= lineEnd keeps the '=' on the current line, e.g. "name = \"x\"" is true and "key
        // =" is false because its value is blank.
        if (equal != -1 && equal <= lineEnd) {
          val key = code.substring(i, equal).trim()
          if (key.any { !Character.isJavaIdentifierPart(it) && it != '-' && it != '_' }) return false
          return code.substring(equal + 1, lineEnd).isNotBlank()
        }
        return false
      }
      i++
    }
    return false
  }

  /**
   * Every line must be blank, a "#" comment or a key=value pair; true needs at least one pair or
   * two comment lines, e.g. "# a\n# b".
   */
  private fun isPropertiesFile(code: String): Boolean {
    var comments = 0
    var properties = false
    val n = code.length
    var i = 0
    while (i < n) {
      val c = code[i]
      if (c == '#') {
        comments++
        val startEnd = code.indexOf('\n', i)
        if (startEnd != -1) {
          i = startEnd
          continue
        } else {
          // A final comment line with no newline ends the scan, and the comment still counts.
          break
        }
      } else if (!c.isWhitespace()) {
        val lineEnd = code.indexOf('\n', i).let { if (it == -1) n else it }
        val equal = code.indexOf('=', i)
        if (equal != -1 && equal <= lineEnd) {
          val key = code.substring(i, equal).trim()
          if (key.isBlank()) return false
          // Keys may contain dots and dashes but no spaces after trimming, so "a b = c" is
          // rejected.
          if (key.any { !Character.isJavaIdentifierPart(it) && it != '.' && it != '-'}) return false
          // A proto syntax line resembles a property and is excluded.
          if (key == "syntax" && code.startsWith("syntax = \"proto", i)) return false

          properties = true

          // Skips the rest of the pair's line; the i++ below moves past the newline.
          i = lineEnd
        } else {
          return false
        }
      }
      i++
    }
    return properties || comments >= 2
  }

  /**
   * Includes the body keywords by falling through to isBodyKeyword.
   */
  private fun isCommonJavaOrKotlinKeyword(keyword: String): Boolean {
    return when (keyword) {
      "class", "else", "fun", "if", "int", "import", "interface", "public", "return", "val", "var", "void", "while" -> true
      else -> isBodyKeyword(keyword)
    }
  }

  private fun isBodyKeyword(keyword: String): Boolean {
    return when (keyword) {
      "if",
      "else",
      "while",
      "return" -> true
      else -> false
    }
  }

  private fun isJavaSpecificKeyword(keyword: String): Boolean {
    return when (keyword) {
      "case",
      "default",
      "extends",
      "final",
      "goto",
      "implements",
      "instanceof",
      "new",
      "static",
      "switch",
      "throws",
      "void" -> true
      else -> false
    }
  }

  /**
   * These counts matter only in the final AIDL decision.
   */
  private fun isAidlSpecificKeyword(keyword: String): Boolean {
    return when (keyword) {
      "oneway" ,
      "inout" ,
      "union" ,
      "cpp_header" ,
      "parcelable" -> true
      else -> false
    }
  }

  private fun isKotlinSpecificKeyword(keyword: String): Boolean {
    return when (keyword) {
      "actual",
      "as",
      "companion",
      "constructor",
      "contract",
      "crossinline",
      "delegate",
      "expect",
      "header",
      "infix",
      "inline",
      "inner",
      "internal",
      "lateinit",
      "noinline",
      "object",
      "open",
      "operator",
      "override",
      "reified",
      "sealed",
      "setparam",
      "suspend",
      "tailrec",
      "typealias",
      "typeof",
      "vararg",
      "when",
      "fun",
      "val" -> true

      else -> false
    }
  }

  /**
   * Walks back from offset - 1 to the previous newline or the start; only whitespace may lie
   * between, e.g. "  message Foo" is true and "x message" is false.
   */
  private fun isFirstOnLine(code: String, offset: Int): Boolean {
    var j = offset - 1
    while (j >= 0) {
      val ch = code[j--]
      if (ch == '\n') break
      if (!ch.isWhitespace()) return false
    }
    return true
  }

  /**
   * Scanner states; tokens are classified only in INIT, and the others track comments, strings and
   * char literals.
   */
  enum class RecognizerState {
    INIT,
    INIT_SLASH,
    LINE_COMMENT,
    BLOCK_COMMENT,
    BLOCK_COMMENT_ASTERISK,
    BLOCK_COMMENT_SLASH,
    IN_STRING,
    IN_STRING_ESCAPE,
    IN_CHAR,
    AFTER_CHAR
  }
}
