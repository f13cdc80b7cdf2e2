/*
 * Runs the registered hallucination detector action on a one-row CSV with two answers and reads
 * both outputs. Answer A calls an undefined function and answer B does not. The test triggers the
 * action on the EDT and fills the form dialog's three fields with the CSV, report and annotated
 * paths. It presses OK, then waits up to two minutes for a dialog whose message starts with Wrote
 * results. The checks parse the XML report, expect the invented name at row 1 column 2 only, and
 * expect the annotated CSV to list it.
 */
package com.android.studio.ml.hallucination

import com.android.studio.ml.await
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Tools > Hallucination Detector as plugin.xml registers it, on a CSV with one answer that calls an invented function. */
class HallucinationReportTest {
  private val project = Host.start(Path.of("sample"))
  /**
   * The test asserts this file is absent after the run, and tearDown deletes it in case it was
   * left.
   */
  private val context = Path.of("sample/app/src/main/java/AnalysisContext.kt")
  @TempDir lateinit var dir: Path

  @AfterEach
  fun tearDown() = Files.deleteIfExists(context).let {}

  /**
   * Depth-first list of a component and all its descendants, with the component itself first.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  /** The components of the showing dialog titled "Hallucination Detector" whose option pane's message passes [test]. */
  private fun dialog(test: (Any?) -> Boolean) = Window.getWindows().filterIsInstance<JDialog>()
    .filter { it.isShowing && it.title == "Hallucination Detector" }.map { it.tree() }
    .firstOrNull { parts -> parts.filterIsInstance<JOptionPane>().any { test(it.message) } }

  private fun List<Component>.ok() = SwingUtilities.invokeAndWait { filterIsInstance<JButton>().first { it.text == "OK" }.doClick() }

  @Test
  fun `the report and the annotated CSV name the invented call of one answer and nothing of the other`() {
    val csv = dir.resolve("answers.csv")
    val fence = "```"
    // Columns are id, prompt, answer A and answer B; quoting each answer keeps its newlines inside
    // one CSV field, and the checks below expect answer A as column 2 and answer B as column 3.
    Files.writeString(csv, "id,prompt,answer A,answer B\n1,Shout a name,\"${fence}kotlin\nfun shout(name: String) = println(name.frobnicateLoudly())\n$fence\"," +
      "\"${fence}kotlin\nfun shout(name: String) = println(name.uppercase())\n$fence\"\n")
    val (xml, annotated) = dir.resolve("report.xml") to dir.resolve("annotated.csv")
    val action = ActionManager.getInstance().getAction("com.android.studio.ml.hallucination.HallucinationDetectorAction")!!
    // The data context answers only the project key and gives null for every other key.
    val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, action.templatePresentation.clone(), "MainMenu")
    SwingUtilities.invokeAndWait { action.actionPerformed(event) }

    // The form is the dialog whose option-pane message is a JPanel, which tells it apart from the
    // result dialog with a text message.
    val form = await { dialog { it is JPanel } }
    SwingUtilities.invokeAndWait {
      // Fields are filled in component order with the input CSV, the XML report and the annotated
      // CSV; zip stops after three.
      form.filterIsInstance<JTextField>().zip(listOf(csv, xml, annotated)).forEach { (field, path) -> field.text = path.toString() }
    }
    form.ok()
    await(120_000) { dialog { "$it".startsWith("Wrote results") } }.ok()

    val report = Files.readString(xml)
    // A strict XML parser reads the whole report, its totals too.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile())
    assertTrue("<report row=\"1\" column=\"2\">" in report && "<text>frobnicateLoudly</text>" in report, report)
    // Text before </totals> is left out of this check, so only the per-answer entries must lack
    // column 3.
    assertFalse("column=\"3\">" in report.substringAfter("</totals>"), report)
    val cells = Files.readString(annotated)
    assertTrue("**Possible hallucinations:**" in cells && "text: `frobnicateLoudly`" in cells, cells)
    assertFalse(Files.exists(context))
  }
}
