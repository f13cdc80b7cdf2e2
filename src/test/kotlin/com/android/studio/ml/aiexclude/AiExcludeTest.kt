/*
 * Writes a `.aiexclude` rules file into the sample module and checks the effect of its rules: the
 * exclusion status of two files, a transform action that stays visible but disabled on an excluded
 * file, and the status-bar action that opens the blocking rules file. The pattern matcher is also
 * tested on its own, apart from any file. Each test deletes the rules file in a finally block, and
 * the first also restores Greeter.kt through SampleEditor.
 */
package com.android.studio.ml.aiexclude

import com.android.studio.ml.SampleEditor
import com.android.studio.ml.api.AiExcludeServiceImpl.Companion.matches
import com.android.studio.ml.await
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** `.aiexclude` files keep the files their rules match away from the model. */
class AiExcludeTest {
  private val project = Host.start(Path.of("sample"))

  @Test
  fun `a rule in the module's aiexclude file excludes the file it names and disables the transform on it`() {
    val rules = Path.of("sample/app/.aiexclude")
    // Built before the rules are written; it keeps Greeter.kt's bytes so that restore can write
    // them back.
    val sample = SampleEditor(project)
    // The first line is a comment; the second names only the file.
    Files.writeString(rules, "# generated code stays local\nGreeter.kt\n")
    try {
      val excludes = StudioBot.getInstance().aiExcludeService(project)
      // Resolves a file in the sample package; throws if the file is missing.
      val file = { name: String -> LocalFileSystem.getInstance().findFileByPath(Path.of("sample/app/src/main/java/com/example/sample/$name").toAbsolutePath().toString())!! }
      assertEquals(AiExcludeService.ExclusionStatus.EXCLUDED, excludes.getExclusionStatus(file("Greeter.kt")))
      // A file in the same folder stays allowed, so the rule matches by name and not by folder.
      assertEquals(AiExcludeService.ExclusionStatus.ALLOWED, excludes.getExclusionStatus(file("Counter.java")))

      val action = ActionManager.getInstance().getAction("com.android.studio.ml.bot.action.transform.DocumentElementAction")!!
      // "fun " is four characters, so adding 5 puts the caret just after the `g` of `greet`,
      // inside the function's name.
      val editor = sample.open { it.indexOf("fun greet()") + 5 }
      val event = AnActionEvent(DataContext { when (it) { CommonDataKeys.PROJECT.name -> project; CommonDataKeys.EDITOR.name -> editor; else -> null } },
        action.templatePresentation.clone(), "EditorPopup")
      // The block returns the presentation only once update has made it visible, otherwise null,
      // for await to wait on.
      await { SwingUtilities.invokeAndWait { action.update(event) }; event.presentation.takeIf { it.isVisible } }
      // The action is still shown but is disabled on the excluded file.
      assertFalse(event.presentation.isEnabled)
    } finally {
      // The rules file is deleted before SampleEditor restores the file and the settings.
      Files.deleteIfExists(rules)
      sample.restore()
    }
  }

  @Test
  fun `choosing the blocking aiexclude file in the status-bar menu opens it in the editor`() {
    val rules = Path.of("sample/app/.aiexclude")
    Files.writeString(rules, "Greeter.kt\n")
    val greeter = LocalFileSystem.getInstance().findFileByPath(Path.of("sample/app/src/main/java/com/example/sample/Greeter.kt").toAbsolutePath().toString())!!
    try {
      val action = ShowBlockingAiExcludeFilesAction(project, Host.scopeFor(project, "test"), greeter)
      // Runs with an empty context, so the action gets the project and the blocked file from its
      // constructor.
      action.actionPerformed(AnActionEvent(DataContext.EMPTY_CONTEXT, action.templatePresentation.clone(), "StatusBarWidget"))
      await { FileEditorManager.getInstance(project).selectedFiles.firstOrNull()?.takeIf { it.name == ".aiexclude" } }
    } finally {
      // Closes every open editor, including the rules file, before the file is deleted.
      SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).openFiles.forEach { FileEditorManager.getInstance(project).closeFile(it) } }
      Files.deleteIfExists(rules)
    }
  }

  @Test
  fun `rules match names at any depth, paths from their folder, folders only with a slash, and globs`() {
    // A bare name matches at any depth.
    assertTrue(matches("Greeter.kt", "src/main/Greeter.kt"))
    // A leading slash anchors the rule to its own folder, so a nested file does not match.
    assertFalse(matches("/Greeter.kt", "src/main/Greeter.kt"))
    assertTrue(matches("src/main/", "src/main/Greeter.kt"))
    // A trailing slash matches folders only, never a file of that name.
    assertFalse(matches("Greeter.kt/", "Greeter.kt"))
    // `*` matches within one path segment; `**` spans several folders.
    assertTrue(matches("*.kt", "a/b/Greeter.kt") && matches("src/**/G*.kt", "src/main/java/Greeter.kt"))
    assertFalse(matches("*.java", "a/b/Greeter.kt"))
  }
}
