/*
 * Exercises the rename suggestions of GeminiModelServices on the sample file opened at offset 0.
 * The test selects the whole document for rethinkVariableNames and maps each suggested element
 * back to its PSI name. It then calls renameWithStudioBot twice on the same snippet with different
 * name lists, and renameWithCodeCompletion with the text before and after the blank. With
 * enableSmartSuggestion off, renameWithStudioBot gives null; tearDown turns the setting back on
 * and restores the sample.
 */
package com.android.studio.ml.geminiservice

import com.android.studio.ml.SampleEditor
import com.android.studio.ml.settings.EditorAiAppSettings
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.components.service
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiNamedElement
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Rename suggestions of the project service plugin.xml registers, on the AIDA back end whose flags turn them on. */
class GeminiModelServicesTest {
  private val project = Host.start(Path.of("sample"))
  private val sample = SampleEditor(project)
  private val settings = service<EditorAiAppSettings>()

  @AfterEach
  fun tearDown() {
    settings.enableSmartSuggestion = true
    sample.restore()
  }

  @Test
  fun `names come from the model for a selection, a target and a completion, and none while the setting is off`() = runBlocking {
    val services = GeminiModelServices.getInstance(project)
    val editor = sample.open { 0 }
    // Selection is set on the EDT; spanning 0 to textLength hands the whole file to
    // rethinkVariableNames.
    SwingUtilities.invokeAndWait { editor.selectionModel.setSelection(0, editor.document.textLength) }
    val (renames, metrics) = services.rethinkVariableNames(editor.virtualFile!!, editor.selectionModel)!!
    // Keys are GeminiPsiNamedElement wrappers; unwrapping backing to PsiNamedElement gives plain
    // names, e.g. name maps to string and names to list.
    assertEquals(mapOf("name" to "string", "names" to "list"), renames.entries.associate { ((it.key as GeminiPsiNamedElement).backing as PsiNamedElement).name to it.value })
    // The prompt holds at least the preamble plus the selection, so its size must exceed the
    // preamble length alone.
    assertTrue(metrics.promptSize > AIPreambles.RETHINK_VARIABLE_NAMES.length, "$metrics")

    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!
    val code = "fun count() {\n  val x = Counter()\n  x.increment()\n}"
    assertEquals(setOf("counter"), services.renameWithStudioBot(file, MimeType.KOTLIN, code, "x", listOf("count"))!!.first)
    // With counter in the list the set is empty, while with count it was {counter}: names in this
    // list are not suggested.
    assertEquals(emptySet<String>(), services.renameWithStudioBot(file, MimeType.KOTLIN, code, "x", listOf("counter"))!!.first)
    assertEquals(setOf("counter"), services.renameWithCodeCompletion(MimeType.KOTLIN, "fun count() {\n  val ", " = Counter()\n}")!!.first)

    settings.enableSmartSuggestion = false
    assertNull(services.renameWithStudioBot(file, MimeType.KOTLIN, code, "x", emptyList()))
  }
}
