/*
 * Checks that, with the back end of the named plugin class active, the editor's AI group is shown
 * but Document Element is not. The sample editor is opened with the caret inside greet, the back
 * end is switched, and each lookup builds a fresh event whose update runs on the EDT. The registry
 * value and the sample file are restored whatever the outcome.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.await
import com.android.studio.ml.designer.compose.preview.transform.activateBackEnd
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.registry.Registry
import java.nio.file.Path
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Document Element is offered where the active back end's transform service can write documentation. */
class DocumentElementBackEndTest {
  private val project = Host.start(Path.of("sample"))

  @Test
  fun `on the cloudcode_pa back end, whose transform service takes custom transforms only, the AI menu offers no Document Element`() {
    val sample = SampleEditor(project)
    // Plus five puts the caret after "fun g", inside the function's name.
    val editor = sample.open { it.indexOf("fun greet()") + 5 }
    // Keeps the previous active-provider value so the finally block can set it back.
    val before = activateBackEnd("com.google.tools.intellij.aiplugin.AiPlugin")
    try {
      val data = DataContext { when (it) { CommonDataKeys.PROJECT.name -> project; CommonDataKeys.EDITOR.name -> editor; else -> null } }
      // Each call builds a new event and updates it on the EDT, so its presentation reflects the
      // current back-end state.
      val event = { id: String -> ActionManager.getInstance().getAction(id)!!.let { a -> AnActionEvent(data, a.templatePresentation.clone(), "EditorPopup").also { SwingUtilities.invokeAndWait { a.update(it) } } } }
      // The AI group shows, as the back end is ready; Document Element in it does not.
      await { event("GeminiEditorActionGroup").presentation.takeIf { it.isVisible } }
      assertFalse(event("com.android.studio.ml.bot.action.transform.DocumentElementAction").presentation.isVisible)
    } finally {
      Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(before)
      sample.restore()
    }
  }
}
