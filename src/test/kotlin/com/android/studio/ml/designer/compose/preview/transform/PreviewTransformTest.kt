/*
 * Runs the Compose-preview transform end to end on two back ends. GreetingCard.kt is opened, its
 * preview surface is shown in a JFrame and right-clicked, and the context menu's enabled item is
 * clicked. A change is then typed into the balloon's text field, and Accept All in the diff window
 * must write the renamed call into the document. activateBackEnd switches the active model
 * provider through the registry key and returns the previous id. The finally block restores the
 * registry, the file bytes on disk, the document, the editor and the sample editor.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.await
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.Window
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JMenuItem
import javax.swing.JTextField
import javax.swing.SwingUtilities
import launcher.Host
import launcher.HostPreviewSurface
import launcher.MainWindow
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** Makes the model provider [id] the active back end, as `/model` does, and waits until it is ready; gives the one it replaced. */
fun activateBackEnd(id: String): String {
  val key = Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
  val before = key.asString()
  key.setValue(id)
  // Tiers are refreshed so the newly selected provider can reach its Ready state.
  UserTierService.getInstance().refreshUserTiersInBackground()
  // Blocks for as long as await allows until the active provider reports Ready.
  await { true.takeIf { ModelProvider.activeModelProvider().state == ModelProvider.State.Ready } }
  // Callers put this value back into the registry key to undo the switch.
  return before
}

/** The Compose-preview transform from the preview surface's context menu, as the launcher shows it, on each back end. */
class PreviewTransformTest {
  private val project = Host.start(Path.of("sample"))
  private val path = Path.of("sample/app/src/main/java/com/example/sample/GreetingCard.kt").toAbsolutePath()

  /**
   * Gives the component followed by all its descendants, depth first.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  @ParameterizedTest
  @ValueSource(strings = ["com.android.studio.ml.CodeyModel", "com.google.tools.intellij.aiplugin.AiPlugin"])
  fun `a change typed in the preview's balloon goes to the back end, is reviewed, and Accept All writes it`(backEnd: String) {
    val original = Files.readAllBytes(path)
    val sample = SampleEditor(project)
    sample.open { 0 }
    // Called after the sample editor is open. `before` holds the provider id that the finally
    // block restores.
    val before = activateBackEnd(backEnd)
    val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
    val frame = JFrame()
    try {
      // The preview surface beside the file's editor, in a window that answers the project and the file.
      lateinit var picture: Component
      SwingUtilities.invokeAndWait {
        FileEditorManager.getInstance(project).openFile(file, true)
        // The surface's first child is the picture that gets the right-click. The non-null
        // assertion fails the test if no surface is made for the file.
        frame.contentPane.add(HostPreviewSurface.create(project, file)!!.also { picture = it.getComponent(0) })
        // Any action invoked from under the frame's root pane gets the project and the file from
        // this provider. Every other key gives null.
        DataManager.registerDataProvider(frame.rootPane, DataProvider {
          when (it) { CommonDataKeys.PROJECT.name -> project; CommonDataKeys.VIRTUAL_FILE.name -> file; else -> null }
        })
        frame.pack()
        frame.isVisible = true
        // A pressed event with BUTTON3 at (5, 5) and the popup-trigger flag set, as a right-click
        // delivers it.
        picture.dispatchEvent(MouseEvent(picture, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3))
      }
      // Right-click > the preview transform, then the request typed into its balloon.
      val group = ActionManager.getInstance().getAction(HostPreviewSurface.POPUP_GROUP) as ActionGroup
      // Each poll fills the popup group for the picture. When several items are enabled, the last
      // one found is kept, and the poll repeats until one exists.
      val item = await { var found: JMenuItem? = null; SwingUtilities.invokeAndWait {
        MainWindow.fill(group, picture) { if (it is JMenuItem && it.isEnabled) found = it }
      }; found }
      SwingUtilities.invokeAndWait { item.doClick() }
      // The first text field in any showing window is taken as the balloon's input.
      val field = await { Window.getWindows().filter { it.isShowing }.flatMap { it.tree() }.filterIsInstance<JTextField>().firstOrNull() }
      // postActionEvent fires the field's action listeners, as pressing Enter would.
      SwingUtilities.invokeAndWait { field.text = "rename Android to Compose"; field.postActionEvent() }

      // Evaluated again on each poll, so frames shown later are found.
      val review = { Frame.getFrames().filter { it.isShowing && it.title == SmlBundle.message("sml.studiobot.diff.window.title") }.flatMap { it.tree() } }
      // The button matches by either its text or its tooltip.
      val accept = await { review().filterIsInstance<JButton>().firstOrNull { SmlBundle.message("sml.studiobot.diff.acceptAll") in listOf(it.text, it.toolTipText) } }
      SwingUtilities.invokeAndWait { accept.doClick() }
      // The document is read rather than the disk, since Accept All changes the document.
      val text = FileDocumentManager.getInstance().getDocument(file)!!.text
      assertTrue("GreetingCard(\"Compose\")" in text, text)
    } finally {
      // The previous provider is put back without waiting for it to become ready.
      Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(before)
      Files.write(path, original)
      SwingUtilities.invokeAndWait {
        frame.dispose()
        FileEditorManager.getInstance(project).closeFile(file)
        // Reloading makes the open document match the original bytes just written to disk.
        FileDocumentManager.getInstance().getDocument(file)?.let { FileDocumentManager.getInstance().reloadFromDisk(it, project) }
      }
      sample.restore()
    }
  }
}
