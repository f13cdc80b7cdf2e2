package com.android.studio.ml.completion

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.await
import com.android.tools.idea.studiobot.MimeType
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import java.awt.event.ActionEvent
import java.nio.file.Path
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Ghost-text completion in a file editor, as the host's inline completion runs the provider that plugin.xml registers. */
class InlineCompletionTest {
  private val project = Host.start(Path.of("sample"))
  private val sample = SampleEditor(project)

  @AfterEach
  fun tearDown() = sample.restore()

  /** Runs what the editor binds [key] to, as a key press in the focused editor does. */
  private fun press(editor: Editor, key: String) = SwingUtilities.invokeAndWait {
    val area = editor.contentComponent
    area.actionMap.get(area.getInputMap().get(KeyStroke.getKeyStroke(key))).actionPerformed(ActionEvent(area, ActionEvent.ACTION_PERFORMED, key))
  }

  /** Types a partly written word at the end of the class, once completion is on, and asks for a completion there. */
  private fun typeAndAsk(): Editor {
    val typed = "\n  fun again() = gre"
    val editor = sample.open { it.lastIndexOf("\n}") }
    await { isCompletionEnabled(MimeType.KOTLIN, project).takeIf { it } }
    SwingUtilities.invokeAndWait {
      val at = editor.caretModel.offset
      WriteCommandAction.runWriteCommandAction(project) { editor.document.replaceString(at, at, typed) }
      editor.caretModel.moveToOffset(at + typed.length)
    }
    press(editor, "alt BACK_SLASH")
    return editor
  }

  @Test
  fun `Alt+backslash after a partly typed word shows the model's ending as ghost text and Tab inserts it`() {
    val editor = typeAndAsk()
    val ghost = await { InlineCompletion.getHandler(editor).shownText }
    press(editor, "TAB")

    assertEquals("et", ghost)
    assertTrue("fun again() = greet\n}" in editor.document.text, editor.document.text)
  }

  @Test
  fun `on the cloudcode_pa back end the ghost text comes from its server's completion`() {
    val key = Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
    val before = key.asString()
    try {
      key.setValue("com.google.tools.intellij.aiplugin.AiPlugin")
      UserTierService.getInstance().refreshUserTiersInBackground()
      val editor = typeAndAsk()
      assertEquals("et", await { InlineCompletion.getHandler(editor).shownText })
    } finally {
      key.setValue(before)
    }
  }
}
