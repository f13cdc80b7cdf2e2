/*
 * Sends slash commands through the StudioBot tool window's query bar and checks what they do to
 * the IDE. chat waits for a bar that can submit, sets the text, fires the Enter key binding on the
 * EDT, and then waits until the BotModel service holds one more request with that exact text and a
 * response chunk after it. Each test starts with Greeter.kt open in the editor and checks IDE
 * state such as modules, splitters, Run tabs or file text; tearDown restores the sample.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.SampleEditor
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.await
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.ui.timeline.QueryBar
import com.android.studio.ml.bot.ui.timeline.QueryTextArea
import com.intellij.execution.RunManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBTextArea
import java.awt.Component
import java.awt.Container
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The slash commands that drive the IDE, typed into the chat tool window as the launcher shows it, with Greeter.kt open. */
class IdeCommandsTest {
  private val project = Host.start(Path.of("sample"))
  private val sample = SampleEditor(project)
  /**
   * Opened for each test instance with the caret at the start of "class Greeter".
   */
  private val editor = sample.open { it.indexOf("class Greeter") }

  @AfterEach
  fun tearDown() = sample.restore()

  /**
   * runCatching captures the block's result or exception on the EDT, and getOrThrow rethrows it on
   * the test thread instead of wrapped by invokeAndWait.
   */
  private fun <T> edt(block: () -> T): T { var v: kotlin.Result<T>? = null; SwingUtilities.invokeAndWait { v = runCatching(block) }; return v!!.getOrThrow() }

  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  /** Types [query] into the chat's query bar and presses Enter; gives the chat's answer. */
  private fun chat(query: String): String {
    val chat = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.contentManager.contents.first().component
    // Polls for up to 20 seconds until the bar accepts a submission and its text area is enabled.
    val bar = await(20_000) { edt { chat.tree().filterIsInstance<QueryBar>().firstOrNull()?.takeIf { it.canSubmit && it.tree().filterIsInstance<JBTextArea>().single().isEnabled } } }
    // Counting requests with exactly this text tells a new query apart from an earlier identical
    // one, as when "/sync" is sent twice.
    fun asked() = service<BotModel>().history.count { it is SmlConversation.Request && it.text == query }
    val before = asked()
    edt {
      bar.tree().filterIsInstance<QueryTextArea>().single().text = query
      val area = bar.tree().filterIsInstance<JBTextArea>().single()
      val enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)
      // The focused binding is tried before the ancestor one, as Swing resolves keys.
      val name = area.getInputMap(JComponent.WHEN_FOCUSED).get(enter) ?: area.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(enter)
      area.actionMap.get(name).actionPerformed(ActionEvent(area, ActionEvent.ACTION_PERFORMED, "key"))
    }
    return await(20_000) {
      // Returns null, so await keeps polling, until the count has grown and a response chunk
      // follows the last matching request.
      service<BotModel>().history.takeIf { asked() > before }?.let { h ->
        h.drop(h.indexOfLast { it is SmlConversation.Request && it.text == query }).firstOrNull { it is SmlConversation.ResponseChunk }?.text
      }
    }
  }

  /** The text of the Run tool window's tab [name]. */
  private fun runTab(name: String) = edt {
    (ToolWindowManager.getInstance(project).getToolWindow("Run")!!.contentManager.findContent(name)!!.component as JTextArea).text
  }

  @Test
  fun `slash sync reads a new Gradle module and its source folder, and drops it once its build script is gone`() {
    val lib = Path.of("sample/lib")
    try {
      // A folder with a build script and a source folder makes the new module that the first sync
      // must find.
      Files.createDirectories(lib.resolve("src/main/kotlin"))
      Files.writeString(lib.resolve("build.gradle.kts"), "plugins {\n  kotlin(\"jvm\")\n}\n")
      assertEquals("Performing a Gradle Sync", chat("/sync"))
      val module = ModuleManager.getInstance(project).findModuleByName("lib")!!
      // The module's only source root must be the kotlin folder.
      assertEquals(listOf("kotlin"), ModuleRootManager.getInstance(module).sourceRoots.map { it.name })
    } finally {
      // The module is deleted in finally, so the second sync outside the try has no build script
      // to find.
      lib.toFile().deleteRecursively()
    }
    chat("/sync")
    assertNull(ModuleManager.getInstance(project).findModuleByName("lib"))
  }

  @Test
  fun `slash terminal opens the Terminal tool window`() {
    assertEquals("Opening terminal", chat("/terminal"))
    assertTrue(ToolWindowManager.getInstance(project).getToolWindow("Terminal")!!.isVisible)
  }

  @Test
  fun `slash split down shows the file in a second editor below, slash unsplit leaves the one editor`() {
    val splitters = FileEditorManagerEx.getInstanceEx(project).splitters
    chat("/split down")
    val splitter = edt { splitters.tree().filterIsInstance<Splitter>().single() }
    // A true orientation is the vertical split that puts the second editor below the first, which
    // must be the open editor.
    assertTrue(splitter.orientation && splitter.getFirstComponent() === editor.component && splitter.getSecondComponent() != null)

    assertEquals("Unsplitting all windows", chat("/unsplit"))
    assertTrue(edt { splitters.tree().none { it is Splitter } && editor.component in splitters.tree() })
  }

  @Test
  fun `slash build saves the edited file and builds the open file's module`() {
    // The edit is made in a write command but not saved; the disk read afterwards shows that
    // /build saved it.
    edt { WriteCommandAction.runWriteCommandAction(project) { editor.document.setText("// edited\n" + editor.document.text) } }
    assertEquals("Building Project", chat("/build"))
    // The build targets the open file's module, app.
    assertEquals("Build module 'app'\ngradle :app:assemble", runTab("Build"))
    assertTrue(Files.readString(Path.of("sample/app/src/main/java/com/example/sample/Greeter.kt")).startsWith("// edited\n"))
  }

  @Test
  fun `slash run runs a file's main and keeps its configuration, which a plain slash run runs again, and names what it can't find`() {
    assertEquals("Running Greeter.kt", chat("/run Greeter.kt"))
    assertEquals("Run 'GreeterKt'\njava -classpath app/build/classes com.example.sample.GreeterKt", runTab("GreeterKt"))
    assertEquals("GreeterKt", RunManager.getInstance(project).selectedConfiguration?.name)

    // Removing all Run tabs means the tab checked next can only come from the plain /run.
    edt { ToolWindowManager.getInstance(project).getToolWindow("Run")!!.contentManager.removeAllContents(true) }
    assertEquals("Started Running", chat("/run"))
    // The plain /run reuses the configuration that the first run selected.
    assertTrue(runTab("GreeterKt").startsWith("Run 'GreeterKt'"))

    assertEquals("Can't find Nowhere", chat("/run Nowhere"))
  }

  @Test
  fun `slash test runs the test class of the open class, or the test class it names`() {
    // Without an argument the test class is taken from the open class, Greeter.
    assertEquals("Running GreeterTest.kt", chat("/test"))
    assertEquals("Run 'GreeterTest'\njava -classpath app/build/classes org.junit.runner.JUnitCore com.example.sample.GreeterTest", runTab("GreeterTest"))
    assertEquals("Running GreeterTest", chat("/test GreeterTest"))
  }

  @Test
  fun `slash format indents each line of a badly indented file by its nesting`() {
    val text = edt { editor.document.text }
    // Strips the indent of greet and over-indents println; /format must give back the original
    // text exactly.
    edt { WriteCommandAction.runWriteCommandAction(project) { editor.document.setText(text.replace("  fun greet()", "fun greet()").replace("  println", "      println")) } }
    assertEquals("Reformatting code", chat("/format"))
    assertEquals(text, edt { editor.document.text })
  }
}
