package com.android.studio.ml.completion

import com.android.studio.ml.await
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.event.ActionEvent
import java.nio.file.Files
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
  private val settings = service<StudioBotAppSettings>()
  private val greeter = Path.of("sample/app/src/main/java/com/example/sample/Greeter.kt").toAbsolutePath()
  private val original = Files.readAllBytes(greeter)
  private val file = LocalFileSystem.getInstance().findFileByPath(greeter.toString())!!

  @AfterEach
  fun tearDown() {
    settings.contextSharingMode = ContextSharingMode.Unknown
    Files.write(greeter, original)
    SwingUtilities.invokeAndWait {
      FileEditorManager.getInstance(project).closeFile(file)
      FileDocumentManager.getInstance().getDocument(file)?.let { FileDocumentManager.getInstance().reloadFromDisk(it, project) }
    }
  }

  /** Runs what the editor binds [key] to, as a key press in the focused editor does. */
  private fun press(editor: Editor, key: String) = SwingUtilities.invokeAndWait {
    val area = editor.contentComponent
    area.actionMap.get(area.getInputMap().get(KeyStroke.getKeyStroke(key))).actionPerformed(ActionEvent(area, ActionEvent.ACTION_PERFORMED, key))
  }

  @Test
  fun `Alt+backslash after a partly typed word shows the model's ending as ghost text and Tab inserts it`() {
    settings.isOnboardingCompleted = true
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    await { isCompletionEnabled(MimeType.KOTLIN, project).takeIf { it } }
    val typed = "\n  fun again() = gre"
    lateinit var editor: Editor
    SwingUtilities.invokeAndWait {
      FileEditorManager.getInstance(project).openFile(file, true)
      editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      val at = editor.document.text.lastIndexOf("\n}")
      WriteCommandAction.runWriteCommandAction(project) { editor.document.replaceString(at, at, typed) }
      editor.caretModel.moveToOffset(at + typed.length)
    }

    press(editor, "alt BACK_SLASH")
    val ghost = await { InlineCompletion.getHandler(editor).shownText }
    press(editor, "TAB")

    assertEquals("et", ghost)
    assertTrue("fun again() = greet\n}" in editor.document.text, editor.document.text)
  }
}
