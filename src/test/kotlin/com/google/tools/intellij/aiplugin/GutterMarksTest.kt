/*
 * Drives a started IDE host on the "sample" project against the local CloudCodeServer and checks
 * what the plug-in draws in the editor gutter. Each test first calls openWith, which turns one
 * experiment on in the server's flags, makes the plug-in the active model provider, opens the
 * sample file and shows its editor in a frame. The test then types, presses keys or clicks the
 * gutter, and waits for highlighters, ghost text or recorded metrics. tearDown undoes what
 * openWith changed: the frame, the sample file, the added flag and the registry key's previous
 * value.
 */
package com.google.tools.intellij.aiplugin

import cloudcode.CloudCodeServer
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SampleEditor
import com.android.studio.ml.await
import com.android.studio.ml.completion.isCompletionEnabled
import com.android.tools.idea.studiobot.MimeType
import com.google.tools.intellij.aiplugin.analytics.AiPluginTracking
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.recitation.RecitationGutterActionIconRenderer
import com.google.tools.intellij.aiplugin.recitation.RecitationGutterService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.util.registry.Registry
import java.awt.event.ActionEvent
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The cloudcode_pa back end's gutter icons in the host's editor, each turned on by an experiment of its server. */
class GutterMarksTest {
  private val project = Host.start(Path.of("sample"))
  private val sample = SampleEditor(project)
  private val key = Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
  /**
   * Read when the instance is built, before any test changes the key. JUnit Jupiter builds one
   * instance per test method by default, so tearDown puts back the provider that was active before
   * that test.
   */
  private val before = key.asString()
  /**
   * The experiment openWith added, so tearDown removes only that entry. It stays null when no
   * openWith ran, and then nothing is removed.
   */
  private var flag: String? = null
  private val frame = JFrame()

  @AfterEach
  fun tearDown() {
    // Swing windows are disposed on the event thread, as they are shown in openWith.
    SwingUtilities.invokeAndWait { frame.dispose() }
    sample.restore()
    flag?.let { CloudCodeServer.flags.remove(it) }
    // The cache is refreshed after the flag is removed, so the next test does not start from this
    // test's experiment.
    ExperimentationCacheService.getInstance().refresh()
    key.setValue(before)
  }

  /** The sample file open on the cloudcode_pa back end once its server's experiments turned [experiment] on ([on] says so). */
  private fun openWith(experiment: String, on: () -> Boolean): Editor {
    flag = experiment
    // listExperiments in CloudCodeServer answers every entry of flags, so after the refresh on the
    // next line the plug-in's cache can hold this experiment as on.
    CloudCodeServer.flags[experiment] = true
    ExperimentationCacheService.getInstance().refresh()
    key.setValue("com.google.tools.intellij.aiplugin.AiPlugin")
    UserTierService.getInstance().refreshUserTiersInBackground()
    // true.takeIf gives null until both the caller's check and the provider's readiness hold;
    // await waits until the value is not null.
    await { true.takeIf { on() && ModelProvider.activeModelProvider().state == ModelProvider.State.Ready } }
    // The lambda gets the text and gives the offset of its last newline followed by a closing
    // brace, the line where the tests' typing lands.
    val editor = sample.open { it.lastIndexOf("\n}") }
    await { isCompletionEnabled(MimeType.KOTLIN, project).takeIf { it } }
    // Shown in a window, as the IDE shows it: laid out, and its window the active one.
    SwingUtilities.invokeAndWait {
      frame.contentPane.add(editor.component)
      frame.setSize(800, 600)
      frame.isVisible = true
      frame.toFront()
    }
    // Waits for the frame to be the active window, not just visible, before any keys or clicks are
    // sent.
    await { frame.isActive.takeIf { it } }
    return editor
  }

  /**
   * Document edits need a write command, so the insert runs inside one on the event thread. The
   * caret then moves past the text; for example, 19 characters typed at offset 100 leave the caret
   * at 119.
   */
  private fun type(editor: Editor, text: String) = SwingUtilities.invokeAndWait {
    val at = editor.caretModel.offset
    WriteCommandAction.runWriteCommandAction(project) { editor.document.replaceString(at, at, text) }
    editor.caretModel.moveToOffset(at + text.length)
  }

  /**
   * No key event is dispatched. The keystroke text, such as "alt BACK_SLASH", is looked up in the
   * content component's input map, and the bound action from its action map is invoked directly.
   */
  private fun press(editor: Editor, key: String) = SwingUtilities.invokeAndWait {
    val area = editor.contentComponent
    area.actionMap.get(area.getInputMap().get(KeyStroke.getKeyStroke(key))).actionPerformed(ActionEvent(area, ActionEvent.ACTION_PERFORMED, key))
  }

  @Test
  fun `a click on the generation icon of a blank line asks the server to generate code there, shown as ghost text`() {
    val editor = openWith("AiPlugin__generation_icon_in_gutter") { FeatureFlagsService.getInstance().isGenerationIconInGutterEnabled }
    // The number of batches recorded before this test, so the search at the end reads only batches
    // sent after it.
    val skip = CloudCodeServer.recordedMetrics.size
    // Leaves the caret on a new blank line inside an unclosed listOf( call.
    type(editor, "\n  fun more() = listOf(\n")
    // The first highlighter whose gutter renderer has a click action is taken as the generation
    // icon.
    val icon = await { editor.markupModel.allHighlighters.firstOrNull { it.gutterIconRenderer?.clickAction != null } }
    SwingUtilities.invokeAndWait {
      val gutter = (editor.component as JScrollPane).rowHeader.view
      // Converts the icon's start offset to a y position in the text area. The 2 extra pixels land
      // the click inside that line rather than on its top edge.
      val y = (editor.contentComponent as JTextArea).modelToView2D(icon.startOffset).bounds.y + 2
      // A single MOUSE_CLICKED with no modifiers, at the horizontal middle of the gutter.
      gutter.dispatchEvent(MouseEvent(gutter, MouseEvent.MOUSE_CLICKED, 0, 0, gutter.width / 2, y, 1, false))
    }

    assertTrue(await { InlineCompletion.getHandler(editor).shownText }.isNotBlank())
    // There is no assert here: the await itself succeeds only once some metric after skip is an
    // inline completion whose v2_completion_method is GenerateCode.
    await {
      CloudCodeServer.recordedMetrics.drop(skip).flatMap { it.getAsJsonArray("metrics") }.map { it.asJsonObject }.firstOrNull {
        it.get("action").asString == AiPluginTracking.LS_INLINECOMPLETION &&
          it.getAsJsonObject("metadata").get("v2_completion_method").asString == "GenerateCode"
      }
    }
  }

  @Test
  fun `an accepted completion that quotes the prompt marks its line in the gutter while the caret is in it`() {
    val editor = openWith(RecitationGutterService.enablePromptRecitationCheckFlag.experimentName) { service<RecitationGutterService>().promptCitationsEnabled() }
    type(editor, "\n  fun again() = gre")
    press(editor, "alt BACK_SLASH")
    assertEquals("et", await { InlineCompletion.getHandler(editor).shownText })
    press(editor, "TAB")
    // Moves the caret one character back, so it sits inside the accepted text.
    SwingUtilities.invokeAndWait { editor.caretModel.moveToOffset(editor.caretModel.offset - 1) }

    val mark = await { editor.markupModel.allHighlighters.firstOrNull { it.gutterIconRenderer is RecitationGutterActionIconRenderer } }
    // The recitation mark must sit on the caret's line.
    assertEquals(editor.document.getLineNumber(editor.caretModel.offset), editor.document.getLineNumber(mark.startOffset))
    // CloudCodeServer.complete adds a prompt citation carrying the request's filePath when prompt
    // enhancement is on and the suggestion appears in the file. The tooltip is expected to show
    // that path, and it becomes the failure message.
    assertTrue(editor.virtualFile!!.path in mark.gutterIconRenderer!!.tooltipText!!, mark.gutterIconRenderer!!.tooltipText)
  }

  @Test
  fun `a released editor is no longer drawn on when a backspace command finishes`() {
    openWith("AiPlugin__generation_icon_in_gutter") { FeatureFlagsService.getInstance().isGenerationIconInGutterEnabled }
    lateinit var released: Editor
    // A second editor on a one-line document, made apart from the sample editor.
    SwingUtilities.invokeAndWait { released = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("\n"), project) }
    // Release, highlighter removal and an empty command named "Backspace" run in one event-thread
    // call, so the command finishes right after the editor is released.
    SwingUtilities.invokeAndWait {
      EditorFactory.getInstance().releaseEditor(released)
      released.markupModel.removeAllHighlighters()
      CommandProcessor.getInstance().executeCommand(project, {}, "Backspace", null)
    }
    // Anything that reacted to the command's end must not have added highlighters to the released
    // editor.
    assertEquals(0, released.markupModel.allHighlighters.size)
  }
}
