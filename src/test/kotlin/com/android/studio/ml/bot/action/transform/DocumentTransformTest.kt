package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.await
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.nio.file.Files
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

  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  @Test
  fun `Document Element on a function shows the model's comment for review and Accept All writes it above the function`() {
    settings.isOnboardingCompleted = true
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    val action = ActionManager.getInstance().getAction("com.android.studio.ml.bot.action.transform.DocumentElementAction")!!
    lateinit var editor: Editor
    lateinit var event: AnActionEvent
    SwingUtilities.invokeAndWait {
      FileEditorManager.getInstance(project).openFile(file, true)
      editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      editor.caretModel.moveToOffset(editor.document.text.indexOf("fun greet()") + 5)
      val data = DataContext { when (it) { CommonDataKeys.PROJECT.name -> project; CommonDataKeys.EDITOR.name -> editor; else -> null } }
      event = AnActionEvent(data, action.templatePresentation.clone(), "EditorPopup")
    }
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
