/*
 * Checks that settings changed on the settings page are persisted and read by completion, and that
 * context sharing governs which files the chat prompt carries. The app settings service is shared
 * by both tests, so tearDown resets context sharing and completion and disposes the history scope.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.completion.isCompletionEnabled
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Container
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The settings that the chat and completion read, as the settings page and the settings file keep them. */
class SettingsTest {
  private val project = Host.start(Path.of("sample"))
  private val settings = service<StudioBotAppSettings>()
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() {
    // Reset to fixed values whatever each test set; the onboarding flag set by the first test is
    // not reset.
    settings.contextSharingMode = ContextSharingMode.Unknown
    settings.isCodeCompletionEnabled = true
    Disposer.dispose(disposable)
  }

  /**
   * Depth-first search; runCatching swallows the error from a nested container without the box, so
   * the search moves on to the next sibling, and only the outermost call reports a missing box.
   */
  private fun Container.checkBox(text: String): JCheckBox =
    components.firstNotNullOfOrNull { (it as? JCheckBox)?.takeIf { b -> b.text == text } ?: (it as? Container)?.let { c -> runCatching { c.checkBox(text) }.getOrNull() } }
      ?: error("No check box $text")

  @Test
  fun `the settings page's completion check box is saved and turns completion off`() {
    settings.isOnboardingCompleted = true
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    // The onboarding state follows the settings asynchronously.
    assertTrue(runBlocking { withTimeoutOrNull(30_000) { while (!isCompletionEnabled(MimeType.KOTLIN, project)) delay(50) } } != null)

    SwingUtilities.invokeAndWait {
      // The page's whole lifecycle runs on the EDT: build the component, click, check isModified,
      // apply, dispose.
      val page = StudioBotConfigurable(project)
      val box = (page.createComponent() as Container).checkBox(SmlBundle.message("sml.studiobot.settings.codeCompletion.title"))
      assertTrue(box.isSelected && box.isEnabled)
      box.doClick()
      assertTrue(page.isModified())
      page.apply()
      page.disposeUIResources()
    }

    // A new instance, not the service, so the value must come from the stored settings.
    assertFalse(StudioBotAppSettings().isCodeCompletionEnabled, "read back from the settings file")
    assertFalse(isCompletionEnabled(MimeType.KOTLIN, project))
  }

  @Test
  fun `with context sharing off the chat prompt carries none of the project's files`() {
    val greeter = LocalFileSystem.getInstance().findFileByPath(Path.of("sample/app/src/main/java/com/example/sample/Greeter.kt").toAbsolutePath().toString())!!
    // Opening Greeter.kt makes it a candidate context file for the prompt.
    SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).openFile(greeter, true) }
    // The history scope ends with the disposable that tearDown disposes.
    val model = BotModelImpl(ConversationBuffer(Host.scopeFor(disposable, "history")))
    // Gathers files from context messages and from every chunk's filesUsed.
    fun filesIn(prompt: Prompt) = prompt.messages.flatMap { m -> (m as? Prompt.ContextMessage)?.files.orEmpty() + m.chunks.flatMap { it.filesUsed } }

    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    // distinct because the same file may appear both as context and in a chunk.
    assertEquals(listOf(greeter), filesIn(model.makePrompt(project, "What does greet do?", emptyList())).distinct())

    settings.contextSharingMode = ContextSharingMode.NeverShare
    // With sharing set to never, no message may carry any file.
    assertEquals(emptyList<Any>(), filesIn(model.makePrompt(project, "What does greet do?", emptyList())))
  }
}
