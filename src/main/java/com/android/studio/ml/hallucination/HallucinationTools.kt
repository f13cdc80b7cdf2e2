/*
 * Checks chatbot answers stored in a CSV file for hallucinations and merges the findings back into
 * a copy of that CSV. genHallucinationReport walks the data rows and tallies each response
 * column's answers. It runs HallucinationDetector only on answers whose code blocks include
 * Kotlin, then writes the findings and the totals to an XML report. applyHallucinationReport reads
 * that XML back, keyed by (row, column), and appends a numbered list of findings under each answer
 * in a new CSV. Both methods number the first data row after the header as 1, so a report made by
 * the first lines up with the rows read by the second.
 */
package com.android.studio.ml.hallucination

import com.android.ide.common.resources.sampledata.CSVReader
import com.android.studio.ml.bot.getCurrentEditorPsiFile
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.io.File
import java.io.FileWriter
import java.io.StringReader
import kotlin.math.max

/**
 * Keeps the project used for write commands, editor lookup and detection, and the module that is
 * passed to openFileInModule.
 */
class HallucinationTools(val project: Project, val module: Module) {

  /**
   * Each map is keyed by response column index. hallucinationCountsByType maps a type name to its
   * count, so a type never seen in a column has no entry.
   */
  data class HallucinationsSummary(
    val totalAnswers: Map<Int, Int>,
    val kotlinAnswers: Map<Int, Int>,
    val composeAnswers: Map<Int, Int>,
    val answersWithHallucinations: Map<Int, Int>,
    val composeAnswersWithHallucinations: Map<Int, Int>,
    val totalHallucinations: Map<Int, Int>,
    val hallucinationCountsByType: Map<Int, Map<String, Int>>,
  )

  /**
   * Reads the whole CSV into memory and skips its header, then analyzes every listed column of
   * each data row. A null maxRowsToRead reads to the end. A row with fewer cells than a listed
   * index makes nextRow[col] throw.
   */
  fun genHallucinationReport(
    csvInPath: String,
    xmlOutPath: String,
    responseColumns: List<Int>,
    maxRowsToRead: Int? = null,
    progressIndicator: ProgressIndicator,
  ): HallucinationsSummary {
    val data = File(csvInPath).readText()
    val csvReader = CSVReader(StringReader(data))
    val xmlSb = StringBuilder()
    xmlSb.startReports()
    // Skip the header row
    csvReader.readNext()
    /**
     * Every listed column starts at zero, so the !! lookups below always find an entry. A column
     * index listed twice shares one entry but is counted once per listing.
     */
    val totalAnswers = responseColumns.associateWith { 0 }.toMutableMap()
    val kotlinAnswers = responseColumns.associateWith { 0 }.toMutableMap()
    val composeAnswers = responseColumns.associateWith { 0 }.toMutableMap()
    val answersWithHallucinations = responseColumns.associateWith { 0 }.toMutableMap()
    val composeAnswersWithHallucinations = responseColumns.associateWith { 0 }.toMutableMap()
    val totalHallucinations = responseColumns.associateWith { 0 }.toMutableMap()
    val hallucinationCountsByType =
      responseColumns.associateWith { mutableMapOf<String, Int>() }.toMutableMap()
    /**
     * openFileInModule runs before the loop, and the current editor's PSI file is deleted after
     * it. The deletion uses !!, so it throws if no editor file is open.
     */
    WriteCommandAction.runWriteCommandAction(project) { openFileInModule(project, module) }
    // The row counter is incremented before use, so the row numbers written to the report line up
    // with the ones used when applying it
    /**
     * Only the header row is consumed above, so the row read next is numbered 1 by the time it
     * reaches addHallucinations; data row n is always reported as n, the same numbering
     * applyHallucinationReport uses for its Pair(row, col) lookup.
     */
    var row = 0
    /**
     * With maxRowsToRead = 10, at most 10 rows are analyzed, because row starts at 0.
     */
    while (maxRowsToRead == null || row < maxRowsToRead) {
      // This is mostly how we terminate this loop:
      val nextRow = csvReader.readNext()?.toList() ?: break
      // The text shows the count before the increment. With a limit, row 5 of 10 gives a fraction
      // of 0.5. Without a limit, the fraction stays at 0.0.
      progressIndicator.text = "Analyzing row $row..."
      progressIndicator.fraction =
        if (maxRowsToRead == null) 0.0 else max(0.0, row.toDouble() / maxRowsToRead)
      row++
      for (col in responseColumns) {
        totalAnswers[col] = totalAnswers[col]!! + 1
        val answer = nextRow[col]
        val fixedUpAnswer = fixupCodeBlocks(answer)
        // Every odd piece after splitting on fence lines is the inside of a code block
        val blocks =
          Regex("```.*\n").split(fixedUpAnswer).withIndex().filter { it.index % 2 == 1 }.map { it.value }
        // Example: "a\n```kotlin\nfun f()\n```\nb" splits into "a\n", "fun f()\n" and "b", and
        // only index 1 is kept. An answer with no fence gives no blocks and counts only toward
        // totalAnswers.
        if (blocks.isNotEmpty()) {
          // The answer counts as Kotlin if any block is recognized as Kotlin. Only these answers
          // reach the Compose test and the detector.
          if (!blocks.none { LanguageRecognizer().recognize(it) == MimeType.KOTLIN }) {
            kotlinAnswers[col] = kotlinAnswers[col]!! + 1
            // This test searches the whole fixed-up answer, prose included, not just its code
            // blocks.
            val isCompose =
              fixedUpAnswer.contains("compose") ||
                fixedUpAnswer.contains("Composable") ||
                fixedUpAnswer.contains("Compose")
            if (isCompose) {
              composeAnswers[col] = composeAnswers[col]!! + 1
            }
            val hallucinations = HallucinationDetector(project).getHallucinations(fixedUpAnswer)
            if (hallucinations.isNotEmpty()) {
              answersWithHallucinations[col] = answersWithHallucinations[col]!! + 1
              if (isCompose) {
                composeAnswersWithHallucinations[col] = composeAnswersWithHallucinations[col]!! + 1
              }
              totalHallucinations[col] = totalHallucinations[col]!! + hallucinations.size
              for (hallucination in hallucinations) {
                // Counts are keyed by the type's enum name, and each new name starts at 1.
                hallucinationCountsByType[col]!!.merge(hallucination.type.name, 1, Int::plus)
              }
              // Only answers with findings are written to the XML, so a (row, col) pair missing
              // later means none were found.
              xmlSb.addHallucinations(row, col, hallucinations)
            }
          }
        }
      }
    }
    WriteCommandAction.runWriteCommandAction(project) {
      getCurrentEditorPsiFile(project)!!.delete()
    }
    progressIndicator.fraction = 0.99
    progressIndicator.text = "Writing results to $xmlOutPath..."
    val report =
      HallucinationsSummary(
        totalAnswers,
        kotlinAnswers,
        composeAnswers,
        answersWithHallucinations,
        composeAnswersWithHallucinations,
        totalHallucinations,
        hallucinationCountsByType,
      )
    /**
     * The totals are written after the reports section is closed.
     */
    xmlSb.endReports()
    xmlSb.addTotals(report)
    val xmlWriter = FileWriter(File(xmlOutPath))
    xmlWriter.write(xmlSb.toString())
    xmlWriter.close()
    return report
  }

  /**
   * Writes the header, then for each row the first two cells, the answer in each response column
   * with its findings, and every cell from index 4 on. Lookups use these column indices, so a
   * column that was not analyzed gets no findings.
   */
  fun applyHallucinationReport(
    xmlInPath: String,
    csvInPath: String,
    csvOutPath: String,
    responseColumns: List<Int>,
    maxRowsToRead: Int? = null,
    progressIndicator: ProgressIndicator,
  ) {
    val data = File(csvInPath).readText()
    val csvReader = CSVReader(StringReader(data))
    val csvSb = StringBuilder()
    progressIndicator.text = "Applying results to $csvOutPath..."
    // Extract hallucination reports from the XML file, keyed by (row, column).
    val hallucinationsByRowColumn = getHallucinationReports(xmlInPath)
    var row = 0
    // Add headers to the resulting csv:
    csvSb.addHeaders(csvReader.readNext().toList())
    // row is incremented before the read, so the first data row is 1, the same number the report
    // used.
    while (maxRowsToRead == null || row < maxRowsToRead + 1) {
      row++
      val next = csvReader.readNext()?.toList() ?: break
      csvSb.nextRowCell(next[0])
      csvSb.nextColumnCell(next[1])
      for (col in responseColumns) {
        val answer = next[col]
        val fixedUpAnswer = fixupCodeBlocks(answer)
        // This is null when the report holds no findings for this cell.
        val report = hallucinationsByRowColumn[Pair(row, col)]
        // Example: two findings give a bold heading and entries numbered 1) and 2), each with its
        // text, context and type name. With no findings, the answer just gets a trailing newline.
        val reportString =
          if (report == null) ""
          else
            "\n\n**Possible hallucinations:**\n" +
              report.withIndex().joinToString("\n\n") { (index, it) ->
                "\n${index + 1}) text: `${it.text}`\n\n   context: `${it.context}`\n\n   type: ${it.type.name}\n  "
              } +
              "\n          "
        csvSb.nextColumnCell(fixedUpAnswer + "\n" + reportString)
      }
      // Cells from index 4 on are copied unchanged. A row with fewer than four cells makes subList
      // throw.
      for (remaining in next.subList(4, next.size)) {
        csvSb.nextColumnCell(remaining)
      }
    }
    val writer = FileWriter(File(csvOutPath))
    writer.write(csvSb.toString())
    writer.close()
  }

}
