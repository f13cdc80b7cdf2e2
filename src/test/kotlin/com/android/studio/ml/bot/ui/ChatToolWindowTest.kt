/*
 * Drives the StudioBot tool window and separately built timeline controllers as a user would:
 * clicks, keys and slash commands. Tests on their own controller talk to a BotModelImpl whose
 * history scope ends with a per-test disposable; tests on the tool window talk to the BotModel
 * service. onboarded and bar wait until a query can be sent, submit types and presses Enter until
 * the bar takes the query, and answered waits for the end of the reply. tearDown disposes on the
 * EDT, then puts back the query history and, if it was unset before, the onboarding state.
 */
package com.android.studio.ml.bot.ui

import androidx.compose.ui.awt.ComposePanel
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.FakeModelProvider
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.await
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.android.studio.ml.bot.ui.compose.timeline.TimelineHistoryState
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.android.studio.ml.bot.ui.timeline.ChunkPanel
import com.android.studio.ml.bot.ui.timeline.EmptyStatePanel
import com.android.studio.ml.bot.ui.timeline.InputHistoryEntry
import com.android.studio.ml.bot.ui.timeline.LinkLabel
import com.android.studio.ml.bot.ui.timeline.QueryBar
import com.android.studio.ml.bot.ui.timeline.QueryTextArea
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBTextArea
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The chat tool window (`StudioBot`, from plugin.xml): its timelines, query history, sample queries, `/clear`, banners. */
class ChatToolWindowTest {
  private val project = Host.start(Path.of("sample"))
  private val disposable = Disposer.newDisposable()
  private val settings = service<StudioBotAppSettings>()
  /**
   * A model separate from the BotModel service; ownTimeline and the banner test hand it to their
   * controller.
   */
  private val model = BotModelImpl(ConversationBuffer(Host.scopeFor(disposable, "history")))

  /**
   * The query history and the onboarding flag are captured at construction so tearDown can put
   * them back.
   */
  private val queryHistory = settings.queryHistory
  private val wasOnboarded = settings.isOnboardingCompleted

  @AfterEach
  fun tearDown() {
    // On the EDT, as the IDE disposes its UI, so no timeline command runs halfway through the disposal.
    SwingUtilities.invokeAndWait { Disposer.dispose(disposable) }
    // The state gets a new mutable list built from the saved entries.
    settings.state.queryHistory = queryHistory.toMutableList()
    if (!wasOnboarded) {
      project.service<ActiveOnboardingProvider>().onboardingState.value.setUserHasNotCompletedOnboarding()
      // The tool window leaves its timeline first, so the next test finds the query bar of the timeline it shows next.
      await(20_000) { true.takeIf { edt { ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.contentManager.contents.first().component.findAll<QueryBar>().isEmpty() } } }
    }
  }

  private fun <T> edt(block: () -> T): T { var v: Result<T>? = null; SwingUtilities.invokeAndWait { v = runCatching(block) }; return v!!.getOrThrow() }

  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  private inline fun <reified T> Component.findAll(): List<T> = tree().filterIsInstance<T>()

  /** The chat is open to a user who finished onboarding, with the active provider ready. */
  private fun onboarded() {
    project.service<ActiveOnboardingProvider>().onboardingState.value.setUserHasCompletedOnboarding()
    // true.takeIf gives null, so await keeps polling, until the active provider is Ready.
    await(20_000) { true.takeIf { ModelProvider.activeModelProvider().state == ModelProvider.State.Ready } }
  }

  /** The query bar of the Swing timeline under [root] once it takes queries. */
  private fun bar(root: () -> JComponent): QueryBar =
    await(20_000) { edt { root().findAll<QueryBar>().firstOrNull()?.takeIf { it.canSubmit && it.findAll<JBTextArea>().single().isEnabled } } }

  private fun ownTimeline(): BotTimelineController {
    onboarded()
    // Onboarding comes first so the new controller's bar can accept queries; its scope ends with
    // the disposable.
    return BotTimelineController(project, disposable, Host.scopeFor(disposable, "timeline"), settings, OptimizingQueryAttachmentPreparer(), botModel = model)
  }

  /** Presses [key] in the focused query area: the binding Swing takes first, the area's own before its ancestors'. */
  private fun QueryBar.press(key: Int) = edt {
    val area = findAll<JBTextArea>().single()
    val stroke = KeyStroke.getKeyStroke(key, 0)
    // Falls back to the ancestor map only when the area has no focused binding for the key.
    val name = area.getInputMap(JComponent.WHEN_FOCUSED).get(stroke) ?: area.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(stroke)
    area.actionMap.get(name).actionPerformed(ActionEvent(area, ActionEvent.ACTION_PERFORMED, "key"))
  }

  /** Types [query] and presses Enter until the bar takes it: Enter does nothing while the timeline still shows an answer. */
  private fun QueryBar.submit(query: String) = await(20_000) {
    // Null while the bar cannot submit, so await waits before typing.
    edt { findAll<QueryTextArea>().single().takeIf { canSubmit && findAll<JBTextArea>().single().isEnabled } }?.let { area ->
      edt { area.text = query }
      press(KeyEvent.VK_ENTER)
      // Enter has taken the query only once the area is empty; otherwise null makes await retry.
      true.takeIf { edt { area.text.isEmpty() } }
    }
  }

  /** The conversation once the last request [query] has been answered, having been asked [times] times (null: any). */
  private fun BotModel.answered(query: String, times: Int? = 1): List<SmlConversation> = await(20_000) {
    // Returns the whole history once the condition holds, e.g. with times = 2 only after the
    // second matching request is followed by EndOfMessage.
    history.takeIf { h ->
      val i = h.indexOfLast { it is SmlConversation.Request && it.text == query }
      // i >= 0 needs at least one matching request; null times skips the count check; an
      // EndOfMessage after the last request marks the answer complete.
      i >= 0 && (times == null || h.count { it is SmlConversation.Request && it.text == query } == times) && h.drop(i).any { it is SmlConversation.EndOfMessage }
    }
  }

  @Test
  fun `the StudioBot tool window holds the Swing chat and the Compose chat, and slash close hides it`() {
    val window = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!
    // Destructuring needs at least two contents: the Swing chat first, the Compose chat second.
    val (swing, compose) = window.contentManager.contents.toList()
    assertTrue(compose.component is ComposePanel)
    onboarded()
    val bar = bar { swing.component }
    // The window is shown first, so the wait for it to be hidden proves /close did it.
    window.show(null)
    bar.submit("/close")
    await(20_000) { true.takeIf { !window.isVisible } }
  }

  @Test
  fun `slash history numbers past queries and bang n asks the model that query again`() {
    val controller = ownTimeline()
    val bar = bar { controller.view.component }
    // A /history before the question: running it again must not move it behind the question the listing numbers.
    bar.submit("/history")
    model.answered("/history")
    bar.submit("What does the Greeter class do?")
    model.answered("What does the Greeter class do?")
    bar.submit("/history")
    // The listing is the last text chunk of the second /history answer.
    val listing = model.answered("/history", times = 2).filterIsInstance<SmlConversation.TextChunk>().last().text
    // Takes the number before the question, e.g. "3) What does the Greeter class do?" gives "3",
    // sent as "!3".
    val n = Regex("(\\d+)\\) What does the Greeter class do\\?").find(listing)!!.groupValues[1]
    bar.submit("!$n")
    // A second request with the same text shows that the bang command asked the model again.
    model.answered("What does the Greeter class do?", times = 2)
    // The live answer shows whole in the timeline, its first part too.
    await(20_000) { edt { controller.view.component.findAll<ChunkPanel>().count { "You asked:" in (it.chunk as? MessageChunk.TextMessageChunk)?.text.orEmpty() }.takeIf { it == 2 } } }
  }

  @Test
  fun `slash save writes the conversation to the Markdown file it names`(@TempDir dir: Path) {
    onboarded()
    // The tool window's own chat, which answers through the BotModel service.
    val bar = bar { ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.contentManager.contents.first().component }
    bar.submit("Explain the Counter class")
    // Any count of earlier identical requests is accepted, as the service's history is shared with
    // other tests.
    service<BotModel>().answered("Explain the Counter class", times = null)
    val file = dir.resolve("chat.md")
    bar.submit("/save $file")
    // Waits until the file exists, then reads it.
    assertTrue("Explain the Counter class" in await(20_000) { file.takeIf { Files.exists(it) }?.let(Files::readString) })
  }

  @Test
  fun `slash open opens the project file of a class it names`() {
    val controller = ownTimeline()
    val bar = bar { controller.view.component }
    bar.submit("/open Greeter")
    await(20_000) { FileEditorManager.getInstance(project).selectedFiles.singleOrNull { it.name == "Greeter.kt" } }
    // Closes the opened file so later tests start without it.
    edt { FileEditorManager.getInstance(project).selectedFiles.forEach { FileEditorManager.getInstance(project).closeFile(it) } }
  }

  @Test
  fun `a click on a sample query of the empty timeline sends it`() {
    val controller = ownTimeline()
    bar { controller.view.component }
    // The first sample query link of the only empty-state panel.
    val link = edt { controller.view.component.findAll<EmptyStatePanel>().single().findAll<LinkLabel>().first() }
    // A single left-button click event dispatched straight to the label.
    edt { link.dispatchEvent(MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)) }
    // The request's text must equal the link's text.
    model.answered(link.text)
  }

  @Test
  fun `slash clear empties the conversation, both timelines and the query history`() {
    val window = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!
    val swing = window.contentManager.contents.first().component
    // A Compose controller made here only to watch the shared conversation; it is disposed with
    // the disposable.
    val compose = ComposeTimelineControllerImpl(project, disposable)
    onboarded()
    val bar = bar { swing }
    bar.submit("Explain the Greeter class")
    service<BotModel>().answered("Explain the Greeter class", times = null)
    await(20_000) { (compose.timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages }
    // Once a message exists, the Swing timeline no longer shows its empty state.
    assertTrue(edt { swing.findAll<EmptyStatePanel>().isEmpty() })

    bar.submit("/clear")
    // /clear must empty the model history, return the Compose state to Empty and bring back the
    // Swing empty-state panel.
    await(20_000) { true.takeIf { service<BotModel>().history.isEmpty() } }
    await(20_000) { (compose.timelineState.value as? TimelineState.Content)?.historyState as? TimelineHistoryState.Empty }
    await(20_000) { edt { swing.findAll<EmptyStatePanel>().singleOrNull() } }
    assertTrue(settings.queryHistory.none { it.query == "Explain the Greeter class" })
  }

  @Test
  fun `Up on an empty prompt opens the query history, selecting previews an entry and Enter takes it`() {
    val controller = ownTimeline()
    val bar = bar { controller.view.component }
    bar.submit("Recall this question")
    model.answered("Recall this question")
    bar.submit("A later question")
    model.answered("A later question")
    // The view is put in a visible frame because the history popup needs a focused window to show.
    val frame = edt { JFrame().apply { contentPane.add(controller.view.component); setSize(600, 500); isVisible = true } }
    try {
      val area = edt { bar.findAll<QueryTextArea>().single() }
      // Polls until the frame has focus before pressing Up.
      await(20_000) { true.takeIf { edt { frame.isFocused } } }
      bar.press(KeyEvent.VK_UP)
      // The popup is any other visible window that holds a list.
      val list = await(20_000) { edt { Window.getWindows().filter { it.isVisible && it !== frame }.flatMap { it.findAll<JBList<*>>() }.firstOrNull() } }
      edt {
        // Selects the last entry with this query; the cast assumes every list element is an
        // InputHistoryEntry.
        list.selectedIndex = (0 until list.model.size).last { (list.model.getElementAt(it) as InputHistoryEntry).query == "Recall this question" }
        assertEquals("Recall this question", area.text, "the selected entry is previewed")
        // "choose" is the list's own action, which Enter runs.
        list.actionMap.get("choose").actionPerformed(ActionEvent(list, 0, "Enter"))
      }
      // Gives the popup time to close before its visibility is checked.
      runBlocking { delay(300) }
      assertFalse(edt { list.isShowing })
      assertEquals("Recall this question", edt { area.text }, "a chosen entry stays after the popup closes")
    } finally {
      edt { frame.dispose() }
    }
  }

  /**
   * A fake provider whose licensing issue the test sets directly to drive the banners.
   */
  private class IssueProvider : FakeModelProvider("test.LicensedModel") {
    override val licensingIssue = MutableStateFlow<ModelIssue?>(null)
  }

  @Test
  fun `licensing issues and privacy notices show banners, and the query bar follows the provider state`() {
    // The registry value and the active provider are kept so finally can restore both.
    val (previous, previousProvider) = Registry.stringValue(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY) to ModelProvider.activeModelProvider()
    val provider = IssueProvider()
    // Registered against the disposable, so the extension is removed when tearDown disposes it.
    ApplicationManager.getApplication().extensionArea.getExtensionPoint<ModelProvider>(ModelProvider.EP_NAME.name).registerExtension(provider, disposable)
    try {
      ModelProvider.setActiveModelProvider(provider)
      val controller = BotTimelineController(project, disposable, Host.scopeFor(disposable, "timeline"), settings, OptimizingQueryAttachmentPreparer(), botModel = model)
      val bar = bar { controller.view.component }
      fun banner() = edt { controller.view.component.findAll<BannerPanel>().filter { it.isVisible } }
      provider.licensingIssue.value = ModelIssue.LicensingIssue("Your licence has expired", null, ModelError.Severity.Error)
      val error = await(20_000) { banner().singleOrNull() }
      // No visible action button means the error banner cannot be closed by the user.
      assertTrue(edt { error.findAll<ActionButton>().none { it.isVisible } }, "an error banner cannot be dismissed")
      provider.licensingIssue.value = null
      // Clearing the issue must hide the banner.
      await(20_000) { true.takeIf { banner().isEmpty() } }

      var dismissed = false
      val dismiss = object : AnAction("Dismiss") { override fun actionPerformed(e: AnActionEvent) { dismissed = true } }
      // A privacy notice carries the dismiss action, which the banner's single visible button
      // runs.
      provider.licensingIssue.value = ModelIssue.PrivacyNotice("Your prompts may be reviewed", dismiss, emptyList())
      val notice = await(20_000) { banner().singleOrNull() }
      edt { notice.findAll<ActionButton>().single { it.isVisible }.doClick() }
      // The click must both reach the action and hide the banner.
      await(20_000) { true.takeIf { dismissed && banner().isEmpty() } }

      provider.state = ModelProvider.State.MissingRequirements("signed out")
      // The settings update notice makes the timeline read the provider's new state, which
      // disables the text area.
      StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
      await(20_000) { true.takeIf { edt { !bar.findAll<JBTextArea>().single().isEnabled } } }
    } finally {
      ModelProvider.setActiveModelProvider(previousProvider)
      Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(previous)
    }
  }
}
