/*
 * Supports a hallucination analysis tool by preparing code fragments for parsing, repairing
 * markdown code fences, and writing and reading CSV and XML reports. The wrap and annotate helpers
 * turn a fragment into compilable Kotlin, and shouldBeInActivity decides whether the activity
 * wrapper is used. fixupCodeBlocks strips the language tags, then relabels each opening fence
 * through fixupNthBackticks. An XML report is built by calling startReports, then
 * addHallucinations once per answer, then endReports, and after startReports has run, addTotals
 * inserts the totals. getHallucinationReports reads back the report elements that
 * addHallucinations writes.
 */
package com.android.studio.ml.hallucination

import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.tools.idea.studiobot.mimetype.displayName
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.idea.debugger.base.util.getRangeOfLine
import org.jetbrains.kotlin.idea.util.getSourceRoots
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jsoup.Jsoup
import java.io.File
import java.util.Locale

internal fun openFileInModule(project: Project, module: Module) {
  // Uses the first source root whose path ends in "/java" or "/kotlin"; first throws
  // NoSuchElementException if the module has neither.
  val dir = module.getSourceRoots()
    .first { it.path.endsWith("/java") || it.path.endsWith("/kotlin") }
  val newFile = dir.createChildData(Any(), "AnalysisContext.kt")
  // Refreshes synchronously and recursively, so the new file is known to the VFS before the editor
  // opens it.
  VfsUtil.markDirtyAndRefresh(false, true, true, newFile)
  FileEditorManager.getInstance(project).openFile(newFile)
}

/**
 * Check if the fragment should be surrounded by Activity boilerplate. Return true if the Bot
 * supplied it, or if it declares Activity-related features that would imply the need for an
 * Activity class, for instance if it creates Compose components.
 */
internal fun shouldBeInActivity(fragmentCode: String, fragment: CodeFragment, context: PsiElement) =
  fragmentCode.contains("MainActivity") ||
    when (fragment.type) {
      // Parses the fragment into PSI under a read action and compares only the declaration's name.
      // A name of null, from a missing parser or a non-KtDeclaration, is not in the list and gives
      // false. For example, a fragment "fun onCreate(...)" yields the name "onCreate" and returns
      // true.
      CodeFragmentType.DECLARATION -> {
        ReadAction.compute<String, Throwable> {
          (CodeBlockParser.getInstance(fragment.language)
            ?.getPsiForFragment(fragment, context) as? KtDeclaration)
            ?.name
        } in listOf("setContent", "setContentView", "findViewById", "onCreate")
      }
      CodeFragmentType.BLOCK -> {
        // Plain substring search, so a block that merely calls setContent { ... } also counts as
        // needing an activity.
        listOf("setContent", "setContentView", "findViewById", "onCreate").any {
          fragment.text.contains(it)
        }
      }
      else -> false
    }

/**
 * trimIndent runs after $this is inserted, so the fragment's lines take part in finding the common
 * indent. Wrapping "val x = 1" removes 14 spaces and gives "fun f() {\n  val x = 1\n}".
 */
internal fun String.wrapInFunctionIf(condition: Boolean) =
  if (condition) {
      """
              fun f() {
                $this
              }
            """
        .trimIndent()
    } else {
      this
    }

internal fun String.addComposableAnnotationIf(condition: Boolean) =
  if (condition) {
      """
              @androidx.compose.runtime.Composable
              $this
            """
        .trimIndent()
    } else {
      this
    }

/**
 * The class name is MainActivity, the same name that shouldBeInActivity looks for, so text that is
 * already wrapped tests true again.
 */
internal fun String.wrapInActivityIf(condition: Boolean) =
  if (condition) {
      """
              class MainActivity: androidx.activity.ComponentActivity() {
                $this
              }
            """
        .trimIndent()
    } else {
      this
    }

/**
 * Fix incorrectly formed code blocks in [contents].
 *
 * Each code block's opening backticks are re-labelled with the language recognized from the
 * block's content, and text that runs directly into backticks is moved onto its own line.
 */
internal fun fixupCodeBlocks(contents: String): String {
  // Drops the language ID text after opening backticks
  // and puts a newline before backticks that follow other text
  var newContents =
    Regex("```[a-z]+\\s").replace(contents, "```\n").replace(Regex(".```")) { mr ->
      mr.value.first() + "\n```"
    }
  // Splits the original contents, not newContents, so each code block still begins with any
  // language tag it had. Those tags reach the recognizer as part of the block text.
  val blocks = contents.split("```")
  // Code markdown content is in the odd numbered entries in the block list
  blocks.forEachIndexed { b, block ->
    if (b % 2 == 1) {
      // Block b sits between fence b-1 and fence b. For example, block 3 opens with fence 2,
      // counting both opening and closing fences from zero.
      val backticksIndex = b - 1
      // A block whose language is not recognized keeps the bare fence that the earlier step left.
      val language =
        LanguageRecognizer().recognize(block)?.displayName()?.lowercase(Locale.ROOT) ?: return@forEachIndexed
      newContents = fixupNthBackticks(newContents, language, backticksIndex)
    }
  }
  return newContents
}

private fun fixupNthBackticks(originalString: String, language: String, n: Int): String {
  // DOT_MATCHES_ALL lets the single character after the fence be a newline. Each fence then
  // matches, including a bare "```\n" produced by fixupCodeBlocks.
  val regex = Regex("```.", RegexOption.DOT_MATCHES_ALL)
  var count = 0
  return regex.replace(originalString) { matchResult ->
    val replacement =
      if (count == n) {
        // Only a fence followed by whitespace, such as "```\n", becomes "```kotlin\n". A fence
        // that runs directly into text stays as it is.
        if (Regex("\\s+").containsMatchIn(matchResult.value)) {
          "```$language\n"
        } else {
          matchResult.value // No change needed
        }
      } else {
        matchResult.value // Not the target group
      }
    // The counter advances once per match in order, so n indexes every fence, closing ones
    // included.
    count++ // Increment counter to track group index
    replacement
  }
}

internal fun getLineOfOffset(file: PsiFile, offset: Int): String? =
  file.text
    .lines()
    .withIndex()
    .firstOrNull {
      // Returns the text of the first line whose range contains offset, or null when no line range
      // contains it.
      file.getRangeOfLine(it.index)?.contains(offset) ?: false
    }
    ?.value

// *** CSV utils ***

internal fun fixEntry(entry: String) = "\"${entry.replace("\"", "\"\"")}\""

internal fun StringBuilder.addHeaders(headers: List<String>) {
  headers.forEach { append(fixEntry(it)).append(",") }
}

/**
 * Each cell is quoted, with inner quotes doubled: a"b is written as "a""b". This helper starts a
 * cell in the same row, while nextRowCell starts a new row.
 */
internal fun StringBuilder.nextColumnCell(entry: String) {
  append(",").append(fixEntry(entry))
}

internal fun StringBuilder.nextRowCell(entry: String) {
  append("\n").append(fixEntry(entry))
}

// *** Report output utils ***

internal fun StringBuilder.startReports(): StringBuilder =
  append(
    """
<?xml version="1.0" encoding="UTF-8"?>
<hallucinationReports>
""".trim()
  )

internal fun StringBuilder.endReports(): StringBuilder =
  append(
    """
</hallucinationReports>
""".trimEnd()
  )

internal fun StringBuilder.addTotals(
  summary: HallucinationTools.HallucinationsSummary,
): StringBuilder {
  // Inserts the totals just after the opening tag, so startReports must already have run on this
  // builder. Every column key in totalAnswers needs an entry in hallucinationCountsByType, or the
  // !! throws.
  val totalsIndex = indexOf("<hallucinationReports>") + "<hallucinationReports>".length
  return insert(
    totalsIndex,
    """
  <totals>${summary.totalAnswers.keys.joinToString {
    column ->
  """
    <column column="${column}">
      <totalAnswers>${summary.totalAnswers[column]}</totalAnswers>
      <totalHallucinations>${summary.totalHallucinations[column]}</totalHallucinations>
      <kotlinAnswers>${summary.kotlinAnswers[column]}</kotlinAnswers>
      <answersWithHallucinations>${summary.answersWithHallucinations[column]}</answersWithHallucinations>
      <composeAnswers>${summary.composeAnswers[column]}</composeAnswers>
      <composeAnswersWithHallucinations>${summary.composeAnswersWithHallucinations[column]}</composeAnswersWithHallucinations>
      <countsByType>
        ${summary.hallucinationCountsByType[column]!!.entries.joinToString("\n        ") {
          """<count type="${it.key.escapeForXml()}">${it.value}</count>"""
        }}
      </countsByType>
    </column>"""
  }}
  </totals>
    """.trimEnd(),
  )
}

/**
 * If & were escaped later, "<" would become "&amp;lt;" instead of "&lt;".
 */
internal fun String.escapeForXml() = this
  .replace("&", "&amp;") // must be first!
  .replace("\"", "&quot;")
  .replace("'", "&apos;")
  .replace("<", "&lt;")
  .replace(">", "&gt;")

/**
 * If &amp; were decoded first, the text "&amp;lt;" would turn into "<" instead of "&lt;".
 */
internal fun String.unescapeXml() = this
  .replace("&quot;", "\"")
  .replace("&apos;", "'")
  .replace("&lt;", "<")
  .replace("&gt;", ">")
  .replace("&amp;", "&") // must be last!

internal fun StringBuilder.addHallucinations(
  row: Int,
  column: Int,
  hallucinations: List<HallucinationDetector.Hallucination>,
) {
  // Writes one report element per answer. The text, type and context values are escaped, so markup
  // inside generated code cannot break the XML.
  append("""
  <report row="$row" column="$column">
    <count>${hallucinations.size}</count>
    """.trimEnd())
    .append(
      hallucinations
        .map {
          """
    <hallucination>
     <text>${it.text.escapeForXml()}</text>
     <type>${it.type.name.escapeForXml()}</type>
     <context>${it.context.escapeForXml()}</context>
    </hallucination>
      """.trimEnd()
        }
        .joinToString(""),
    )
    .append(
      """
  </report>
    """.trimEnd(),
    )
}

internal fun getHallucinationReports(
  xmlPath: String,
): Map<Pair<Int, Int>, List<HallucinationDetector.Hallucination>> {
  // Jsoup's HTML parser places the report elements under body, and text() decodes the entities
  // that escapeForXml added.
  val xmlDoc = Jsoup.parse(File(xmlPath))
  val reports = xmlDoc.body().getElementsByTag("report")
  return reports.associate {
    // A missing or non-numeric row or column attribute throws NumberFormatException. When two
    // reports share a row and column, associate keeps the later one.
    Pair(it.attr("row").toInt(), it.attr("column").toInt()) to
        it.getElementsByTag("hallucination").map {
          HallucinationDetector.Hallucination(
            HallucinationDetector.Companion.HallucinationType.values().single {
              type ->
              type.name == it.getElementsByTag("type").single().text()
            },
            it.getElementsByTag("text").single().text(),
            it.getElementsByTag("context").single().text(),
          )
        }
  }
}

// *** UI dialog output methods ***

internal fun formatSummaryForDialog(
  summary: HallucinationTools.HallucinationsSummary,
  xmlOutPath: String,
  csvOutPath: String?,
): String =
  """
Wrote results to
$xmlOutPath${if (csvOutPath != null) "\nand\n$csvOutPath" else ""}

Total answers with hallucinations:${summary.answersWithHallucinations.entries.joinToString {
    "\n" +
      "  " +
      "Column ${it.key}: ${it.value}\n" +
      "    "
  }}
"""
    .trimIndent()
