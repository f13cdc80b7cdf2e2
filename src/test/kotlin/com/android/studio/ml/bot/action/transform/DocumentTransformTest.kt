package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.SampleEditor
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.await
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The editor's document transform as plugin.xml registers it: the model's comment is reviewed in a window and accepted. */
class DocumentTransformTest {
  private val project = Host.start(Path.of("sample"))
  private val sample = SampleEditor(project)

  @AfterEach
  fun tearDown() = sample.restore()

  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  @Test
  fun `Document Element on a function shows the model's comment for review and Accept All writes it above the function`() {
    val action = ActionManager.getInstance().getAction("com.android.studio.ml.bot.action.transform.DocumentElementAction")!!
    val editor = sample.open { it.indexOf("fun greet()") + 5 }
    val data = DataContext { when (it) { CommonDataKeys.PROJECT.name -> project; CommonDataKeys.EDITOR.name -> editor; else -> null } }
    val event = AnActionEvent(data, action.templatePresentation.clone(), "EditorPopup")
    await { SwingUtilities.invokeAndWait { action.update(event) }; event.presentation.takeIf { it.isEnabledAndVisible } }
    assertTrue(event.presentation.text.orEmpty().startsWith("Document"), event.presentation.text)

    SwingUtilities.invokeAndWait { action.actionPerformed(event) }
    val accept = await {
      Frame.getFrames().filter { it.isShowing }.flatMap { it.tree() }.filterIsInstance<JButton>()
        .firstOrNull { it.toolTipText == SmlBundle.message("sml.studiobot.diff.acceptAll") || it.text == SmlBundle.message("sml.studiobot.diff.acceptAll") }
    }
    SwingUtilities.invokeAndWait { accept.doClick() }

    val text = editor.document.text
    assertTrue(Regex("/\\*\\*[^/]*\\*/\\s*fun greet\\(\\)").containsMatchIn(text), text)
  }
}
