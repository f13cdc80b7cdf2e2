package com.android.studio.ml.templates

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.await
import com.android.studio.ml.bot.ui.timeline.QueryTextArea
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The prompt library in the editor's menu, on the back end whose flags turn it on (cloudcode_pa). */
class PromptLibraryTest {
  private val project = Host.start(Path.of("sample"))

  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  private fun queryAreas() = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.contentManager.contents
    .flatMap { it.component.all() }.filterIsInstance<QueryTextArea>()

  @Test
  fun `a saved prompt run on the selection stages its text with the selected code in the chat's query bar`() {
    val key = Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
    val before = key.asString()
    val sample = SampleEditor(project)
    try {
      key.setValue("com.google.tools.intellij.aiplugin.AiPlugin")
      UserTierService.getInstance().refreshUserTiersInBackground()
      await { true.takeIf { ModelProvider.activeModelProvider().state == ModelProvider.State.Ready } }
      val editor = sample.open { it.indexOf("fun greet()") }
      val line = "fun greet(): String = \"Hello, \$name!\""
      SwingUtilities.invokeAndWait { editor.selectionModel.setSelection(editor.caretModel.offset, editor.caretModel.offset + line.length) }
      val group = ActionManager.getInstance().getAction("com.android.studio.ml.templates.PromptLibraryActionGroup") as ActionGroup
      val data = DataContext {
        when (it) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.EDITOR.name -> editor
          CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
          else -> null
        }
      }
      val event = AnActionEvent(data, group.templatePresentation.clone(), "EditorPopup")
      await { SwingUtilities.invokeAndWait { group.update(event) }; event.presentation.takeIf { it.isEnabledAndVisible } }

      val explain = group.getChildren(event).first { child ->
        AnActionEvent(data, child.templatePresentation.clone(), "EditorPopup").also { child.update(it) }.presentation.text == "Explain this code"
      }
      SwingUtilities.invokeAndWait { explain.actionPerformed(AnActionEvent(data, explain.templatePresentation.clone(), "EditorPopup")) }

      // The chat tool window's query bar takes the staged query.
      val staged = await { var text: String? = null; SwingUtilities.invokeAndWait { text = queryAreas().map { it.text }.firstOrNull { it.startsWith("Explain next code:") } }; text }
      assertTrue(line in staged, staged)
    } finally {
      SwingUtilities.invokeAndWait { queryAreas().forEach { it.text = "" } }
      key.setValue(before)
      sample.restore()
    }
  }
}
