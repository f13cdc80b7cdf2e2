/*
 * Checks the prompt library on the cloudcode_pa back end through the UI a user would touch.
 * enableInSettings builds the PromptTemplatesConfigurable page on the EDT, selects a template by
 * name, clicks a checkbox found by its bundle label and applies. The first test selects a line,
 * registers a data provider on the editor and fills EditorPopupMenu to find the Prompt Library
 * submenu. It clicks the submenu's only item and waits for a chat query area to hold the staged
 * text. Both tests save the template state first and restore it in finally.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.await
import com.android.studio.ml.bot.ui.timeline.QueryTextArea
import com.android.studio.ml.designer.compose.preview.transform.activateBackEnd
import com.android.studio.ml.templates.settings.PromptTemplatesConfigurable
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.SwingUtilities
import launcher.Host
import launcher.MainWindow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The prompt library in the editor's menu, on the back end whose flags turn it on (cloudcode_pa). */
class PromptLibraryTest {
  private val project = Host.start(Path.of("sample"))

  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  /**
   * Collects every QueryTextArea under each content of the StudioBot tool window.
   */
  private fun queryAreas() = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.contentManager.contents
    .flatMap { it.component.all() }.filterIsInstance<QueryTextArea>()

  /** Selects the template [name] in Settings > Prompt Library, ticks the box [box] (Enabled) and applies, as a user does. */
  private fun enableInSettings(name: String, box: String = "sml.studiobot.settings.prompt.templates.enabled") = SwingUtilities.invokeAndWait {
    val page = PromptTemplatesConfigurable(project)
    val panel = page.createComponent()!!
    // reset loads the stored state into the fresh component before anything is selected.
    page.reset()
    // The template list is the first non-empty JList whose first entry is a PromptTemplate, which
    // sets it apart from other lists on the page.
    val list = panel.all().filterIsInstance<JList<*>>().first { it.model.size > 0 && it.model.getElementAt(0) is PromptTemplate }
    // first throws if no template has this name, which fails the test at once.
    list.selectedIndex = (0 until list.model.size).first { (list.model.getElementAt(it) as PromptTemplate).name == name }
    panel.all().filterIsInstance<JCheckBox>().first { it.text == SmlBundle.message(box) }.doClick()
    // apply stores the change, and disposeUIResources then releases the page's components.
    page.apply()
    page.disposeUIResources()
  }

  @Test
  fun `a template enabled in Settings is the one the editor's Prompt Library menu lists, and it stages its text with the selection`() {
    // The template state is saved first so that finally can put back whatever this test changes.
    val stored = PromptTemplatesManager.getInstance(project).loadState()
    val sample = SampleEditor(project)
    // The caret starts at fun greet(), where the selection below begins.
    val editor = sample.open { it.indexOf("fun greet()") }
    // The returned value is what finally writes back into the active-provider key.
    val before = activateBackEnd("com.google.tools.intellij.aiplugin.AiPlugin")
    try {
      enableInSettings("Explain this code")
      val line = "fun greet(): String = \"Hello, \$name!\""
      // The selection spans exactly the one-line declaration, from the caret over line.length
      // characters.
      SwingUtilities.invokeAndWait { editor.selectionModel.setSelection(editor.caretModel.offset, editor.caretModel.offset + line.length) }
      // Right-click in the editor: the launcher builds the editor's menu, the window answering the project, editor and file.
      DataManager.registerDataProvider(editor.component, DataProvider {
        when (it) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.EDITOR.name -> editor
          CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
          else -> null
        }
      })
      val popup = ActionManager.getInstance().getAction("EditorPopupMenu") as ActionGroup
      // fill walks the popup group built for the editor's content component; menu stays null until
      // a JMenu titled Prompt Library turns up.
      val library = await { var menu: JMenu? = null; SwingUtilities.invokeAndWait {
        MainWindow.fill(popup, editor.contentComponent) { if (it is JMenu && it.text == "Prompt Library") menu = it }
      }; menu }
      // Only the one template enabled above is listed.
      assertEquals(listOf("Explain this code"), library.menuComponents.map { (it as JMenuItem).text })
      SwingUtilities.invokeAndWait { (library.menuComponents.single() as JMenuItem).doClick() }

      // The chat tool window's query bar takes the staged query.
      val staged = await { var text: String? = null; SwingUtilities.invokeAndWait { text = queryAreas().map { it.text }.firstOrNull { it.startsWith("Explain next code:") } }; text }
      assertTrue(line in staged, staged)
    } finally {
      PromptTemplatesManager.getInstance(project).saveState(stored)
      // Staged text is cleared so that a later test does not find it in the query bar.
      SwingUtilities.invokeAndWait { queryAreas().forEach { it.text = "" } }
      Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(before)
      sample.restore()
    }
  }

  @Test
  fun `a template's Send immediately box is in Settings, and ticking it is applied`() {
    val stored = PromptTemplatesManager.getInstance(project).loadState()
    try {
      enableInSettings("Explain this code", "sml.studiobot.settings.prompt.templates.execute.immediately")
      // The state maps to lists of templates, and all of them are searched for Explain this code
      // with the ticked flag stored.
      assertTrue(PromptTemplatesManager.getInstance(project).loadState().values.values.flatten().any { it.name == "Explain this code" && it.executeImmediately })
    } finally {
      PromptTemplatesManager.getInstance(project).saveState(stored)
    }
  }
}
