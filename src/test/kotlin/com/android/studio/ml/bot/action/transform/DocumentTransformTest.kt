/*
 * Drives Document Element through the action manager and the model's review window as a user
 * would. review opens the sample with the caret on a declaration, waits for the action to be
 * enabled and visible, performs it, and waits for a showing frame with the diff window's title. It
 * returns a lambda rather than a list, because the window's components change after each click and
 * must be rescanned. Buttons are found by their tooltip or text from the bundle, and each test
 * checks the editor text after accepting, regenerating or rejecting; tearDown restores the sample
 * file.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.SampleEditor
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.await
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The editor's document transform as plugin.xml registers it: the model's comment is reviewed in a window and accepted. */
class DocumentTransformTest {
  private val project = Host.start(Path.of("sample"))
  private val sample = SampleEditor(project)

  @AfterEach
  fun tearDown() = sample.restore()

  /**
   * Depth-first flattening: the component itself, then every descendant; a non-container yields
   * only itself.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  /** Runs Document Element at [caret] as the editor's menu does; gives the review window's components once it shows. */
  private fun review(caret: String = "fun greet()"): Pair<Editor, () -> List<Component>> {
    val action = ActionManager.getInstance().getAction("com.android.studio.ml.bot.action.transform.DocumentElementAction")!!
    // Plus five lands after "fun g" for "fun greet()" and after the keyword in "class Greeter".
    val editor = sample.open { it.indexOf(caret) + 5 }
    val data = DataContext { when (it) { CommonDataKeys.PROJECT.name -> project; CommonDataKeys.EDITOR.name -> editor; else -> null } }
    val event = AnActionEvent(data, action.templatePresentation.clone(), "EditorPopup")
    // The action is updated on the EDT and polled until its presentation is both enabled and
    // visible.
    await { SwingUtilities.invokeAndWait { action.update(event) }; event.presentation.takeIf { it.isEnabledAndVisible } }
    assertTrue(event.presentation.text.orEmpty().startsWith("Document"), event.presentation.text)
    SwingUtilities.invokeAndWait { action.actionPerformed(event) }
    // Rescanned on every call, so components added after a click are found; only showing frames
    // with the review title count.
    val window = { Frame.getFrames().filter { it.isShowing && it.title == SmlBundle.message("sml.studiobot.diff.window.title") }.flatMap { it.tree() } }
    await { window().takeIf { it.isNotEmpty() } }
    return editor to window
  }

  /**
   * Matches the tooltip or the text, so icon-only buttons are found too; first throws if no button
   * matches.
   */
  private fun List<Component>.button(key: String) = filterIsInstance<JButton>().first { it.toolTipText == SmlBundle.message(key) || it.text == SmlBundle.message(key) }

  /**
   * The first label beginning "Version " is the heading of the version shown.
   */
  private fun List<Component>.heading() = filterIsInstance<JLabel>().map { it.text.orEmpty().trim() }.first { it.startsWith("Version ") }

  @Test
  fun `Document Element on a function shows the model's comment for review and Accept All writes it above the function, laid out`() {
    val (editor, window) = review()
    SwingUtilities.invokeAndWait { window().button("sml.studiobot.diff.acceptAll").doClick() }

    val text = editor.document.text
    // Expects a one-line KDoc indented two spaces inside the class body, directly above greet.
    assertTrue(Regex("\\{\\n  /\\*\\*\\n   \\* [^\\n]*\\n   \\*/\\n  fun greet\\(\\)").containsMatchIn(text), text)
  }

  @Test
  fun `Document Element on a class replaces its comment with the model's`() {
    val (editor, window) = review("class Greeter")
    SwingUtilities.invokeAndWait { window().button("sml.studiobot.diff.acceptAll").doClick() }

    val text = editor.document.text
    // The class comment sits at column zero; the middle part may span lines as long as it holds no
    // slash.
    assertTrue(Regex("\\n/\\*\\*\\n \\* [^/]*\\n \\*/\\nclass Greeter").containsMatchIn(text), text)
    // The class's earlier comment text must be gone, replaced rather than kept beside the new one.
    assertFalse("Says hello" in text, text)
  }

  @Test
  fun `Regenerate adds a version after the first, a refinement the next one, Previous goes back and Reject leaves the file as it was`() {
    val (editor, window) = review()
    assertTrue(window().heading().startsWith("Version 1:"), window().heading())
    SwingUtilities.invokeAndWait { window().button("sml.studiobot.diff.regenerate").doClick() }
    // Regenerate numbers the new version as a sub-version of the first.
    await { window().heading().takeIf { it.startsWith("Version 1.1:") } }
    await { window().button("sml.studiobot.diff.previous").takeIf { it.isEnabled } }
    // postActionEvent fires the field's action listeners as Enter does, sending the refinement
    // text.
    SwingUtilities.invokeAndWait { window().filterIsInstance<JTextField>().single().apply { text = "Shorter" }.postActionEvent() }
    // A refinement starts the next whole version number.
    await { window().heading().takeIf { it.startsWith("Version 2:") } }
    SwingUtilities.invokeAndWait { window().button("sml.studiobot.diff.previous").doClick() }
    await { window().heading().takeIf { it.startsWith("Version 1.1:") } }
    SwingUtilities.invokeAndWait { window().button("sml.studiobot.diff.reject").doClick() }
    // Only text after the class header is checked, so the class's own comment above it does not
    // count.
    assertFalse("/**\n" in editor.document.text.substringAfter("class Greeter"), editor.document.text)
  }
}
