/*
 * Collects the inputs for a hallucination report in a modal Swing dialog and runs the work as a
 * cancellable background task. On OK the fields are parsed: the columns as integers, with an
 * optional row limit and an optional path for an annotated CSV. Missing required input shows an
 * error and stops. The task runs genHallucinationReport and, only when an output CSV is named,
 * applyHallucinationReport on the XML just written, then shows the summary or the failure message
 * on the event thread.
 */
package com.android.studio.ml.hallucination

import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.awt.GridLayout
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * Asks for the CSV of answers, the XML report to write, the response columns and a row limit, runs
 * [HallucinationTools.genHallucinationReport] in [module]'s context and, when an annotated CSV path is
 * given, [HallucinationTools.applyHallucinationReport]; then shows the summary.
 */
class HallucinationDetectorDialog(private val project: Project?, private val module: Module) {
  /**
   * The fields belong to the instance, so a second show() on the same dialog starts with the last
   * values.
   */
  private val csvIn = JTextField(40)
  private val xmlOut = JTextField(40)
  private val csvOut = JTextField(40)
  private val columns = JTextField("2,3", 40)
  private val maxRows = JTextField(40)

  fun show() {
    // Without a project nothing is shown.
    val project = project ?: return
    // Two columns, a label then its field; the zero row count lets rows grow as pairs are added.
    val panel = JPanel(GridLayout(0, 2, 8, 4))
    listOf(
        "Answers CSV:" to csvIn,
        "Report XML to write:" to xmlOut,
        "Annotated CSV to write (optional):" to csvOut,
        "Response columns (0-based, comma-separated):" to columns,
        "Maximum rows (empty: all):" to maxRows,
      )
      .forEach { (label, field) -> panel.add(JLabel(label)); panel.add(field) }
    val title = "Hallucination Detector"
    // Cancel or closing the dialog returns without running anything.
    if (JOptionPane.showConfirmDialog(null, panel, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return
    // Entries that are not integers are skipped, e.g. "2, x,3" gives [2, 3].
    val responseColumns = columns.text.split(",").mapNotNull { it.trim().toIntOrNull() }
    // A row limit that is not a number becomes null, the same as leaving it empty.
    val rows = maxRows.text.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
    val csvOutPath = csvOut.text.trim().takeIf { it.isNotEmpty() }
    // A column list in which no entry parsed counts as missing too.
    if (csvIn.text.isBlank() || xmlOut.text.isBlank() || responseColumns.isEmpty()) {
      Messages.showErrorDialog("An answers CSV, a report path and at least one response column are needed.", title)
      return
    }
    ProgressManager.getInstance()
      .runProcessWithProgressAsynchronously(
        object : Task.Backgroundable(project, title, true) {
          override fun run(indicator: ProgressIndicator) {
            // Any exception from either step becomes the "Analysis failed" message; the annotated
            // CSV is written only after the report succeeded.
            val tools = HallucinationTools(project, module)
            val message =
              runCatching {
                  val summary = tools.genHallucinationReport(csvIn.text.trim(), xmlOut.text.trim(), responseColumns, rows, indicator)
                  if (csvOutPath != null) {
                    // The report XML just written is the input for annotating the CSV.
                    tools.applyHallucinationReport(xmlOut.text.trim(), csvIn.text.trim(), csvOutPath, responseColumns, rows, indicator)
                  }
                  formatSummaryForDialog(summary, xmlOut.text.trim(), csvOutPath)
                }
                .getOrElse { "Analysis failed: ${it.message}" }
            // run executes on a background thread, so the result dialog is posted to the event
            // thread.
            SwingUtilities.invokeLater { JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE) }
          }
        },
        ProgressIndicatorBase(),
      )
  }
}
