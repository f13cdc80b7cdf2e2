/*
 * Runs the review of model transform results. A TransformSession keeps the versions and the
 * current position, and a Swing window draws the current version and drives the session. Starting
 * a review appends the first result and logs a Display event. Regenerate and refine run on a
 * coroutine scope tied to the window and append their results at the current position; the
 * session's update listener then redraws the window. Accepting writes the current version into the
 * real documents, and closing the window disposes the scope and reports the session.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.bot.action.transform.notifyTransformError
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.progress.DumbProgressIndicator
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.text.DefaultHighlighter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows transform results for review in a [TransformSession]: a window with the versions, accept and reject. */
object BotDiffUtils {
  /** The session of the review window that an action runs in. */
  @JvmField val TRANSFORM_SESSION: DataKey<TransformSession> = DataKey.create("StudioBot.TransformSession")

  /** Starts a session with [result] as its first version and shows it (no window when headless). */
  @RequiresEdt
  fun showTransformSession(project: Project, result: TransformResult): TransformSession {
    // The first version is appended and logged before any window exists, so a headless run still
    // returns a session with one entry and its event.
    val session = TransformSession()
    session.appendFromCurrentPosition(TransformSession.Entry.fromResult(project, result))
    session.addTransformResultEvent(TransformResultEvent.Display(result))
    if (!GraphicsEnvironment.isHeadless()) BotDiffWindow(project, session).isVisible = true
    return session
  }

  /** Writes the proposed content of every file of the current version into its document, as one undoable command. */
  @RequiresEdt
  fun acceptAll(project: Project, session: TransformSession) {
    // The version is read once, so the files written and the result in the AcceptAll event come
    // from the same entry.
    val entry = session.currentEntry
    WriteCommandAction.runWriteCommandAction(project) {
      // Each original document gets the whole proposed text. Requests without a document pair are
      // left unchanged.
      for ((original, proposed) in entry.documentPairs()) original.document.setText(proposed.document.text)
    }
    session.addTransformResultEvent(TransformResultEvent.AcceptAll(entry.transformResult))
  }

  /** Sends what the user did in [session] to the transform service. */
  fun reportSession(session: TransformSession) {
    // An empty session sends nothing.
    if (session.isNotEmpty()) ModelProvider.activeModelProvider().transformService.reportSession(session.buildReport())
  }

  /**
   * Content 0 is the file as it is and content 1 the proposal. A request of another kind, or one
   * with fewer than two document contents, gives no pair.
   */
  private fun TransformSession.Entry.documentPairs(): List<Pair<DocumentContent, DocumentContent>> =
    diffRequestChain.requests.filterIsInstance<ContentDiffRequest>().mapNotNull { request ->
      val original = request.contents.getOrNull(0) as? DocumentContent ?: return@mapNotNull null
      val proposed = request.contents.getOrNull(1) as? DocumentContent ?: return@mapNotNull null
      original to proposed
    }

  /** The review window: the current version's files side by side, version navigation, regenerate, refine, accept, reject. */
  private class BotDiffWindow(private val project: Project, private val session: TransformSession) :
    JFrame(SmlBundle.message("sml.studiobot.diff.window.title")) {
    /**
     * Parent of the coroutine scope and of the session listener; it is disposed in windowClosed.
     */
    private val disposable = Disposer.newDisposable("BotDiffWindow")
    private val scope = disposable.createCoroutineScope()
    private val root = JPanel(BorderLayout())
    private val heading = JLabel()
    private val tabs = JTabbedPane()
    private val refineField = JTextField()
    /**
     * Each button asks the session for its enabled state on every toolbar update, so
     * updateActionsAsync is called after anything that changes the position or the pending jobs.
     */
    private val toolbar =
      ActionManager.getInstance().createActionToolbar("StudioBotDiff", DefaultActionGroup(
        action("sml.studiobot.diff.previous", { session.hasPrevious() }) { session.moveBack() },
        action("sml.studiobot.diff.next", { session.hasNext() }) { session.moveForward() },
        action("sml.studiobot.diff.regenerate", { !session.hasPendingJobs() }) {
          // Disabled while jobs are pending, and the refine field checks the same, so new versions
          // are requested one at a time.
          addVersion { ModelProvider.activeModelProvider().transformService.regenerate(it) }
        },
        AcceptAllChangesAction(),
        action("sml.studiobot.diff.reject", { true }) { dispose() },
      ), true)

    init {
      // Actions reach the session, project and component through this provider.
      // AcceptAllChangesAction uses the context component to find and close this window.
      DataManager.registerDataProvider(root) { dataId ->
        when (dataId) {
          TRANSFORM_SESSION.name -> session
          CommonDataKeys.PROJECT.name -> project
          PlatformCoreDataKeys.CONTEXT_COMPONENT.name -> root
          else -> null
        }
      }
      // The toolbar builds its actions' data context from this component, so the provider
      // registered above is what they see.
      toolbar.targetComponent = root
      refineField.toolTipText = SmlBundle.message("sml.studiobot.diff.refine.placeholder")
      // Enter sends the trimmed text as a refinement of the current version. The field is cleared
      // only when a request actually starts.
      refineField.addActionListener {
        val query = refineField.text.trim()
        if (query.isNotEmpty() && !session.hasPendingJobs()) {
          refineField.text = ""
          addVersion { ModelProvider.activeModelProvider().transformService.refine(query, it) }
        }
      }
      root.add(JPanel(BorderLayout()).apply { add(toolbar.component, BorderLayout.WEST); add(heading, BorderLayout.CENTER) }, BorderLayout.NORTH)
      root.add(tabs, BorderLayout.CENTER)
      root.add(JPanel(BorderLayout()).apply {
        add(JLabel(SmlBundle.message("sml.studiobot.diff.refine.placeholder") + " "), BorderLayout.WEST)
        add(refineField, BorderLayout.CENTER)
      }, BorderLayout.SOUTH)
      contentPane = root
      defaultCloseOperation = DISPOSE_ON_CLOSE
      addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) {
          // Runs once for each window, whether it was closed by reject, by accept or from the
          // title bar, so each session is reported when its window goes.
          Disposer.dispose(disposable)
          reportSession(session)
        }
      })
      // Session updates redraw the window; the listener is removed with the disposable.
      session.addListener(object : TransformSession.UpdateListener {
        override fun onUpdate() = showCurrent()
      }, disposable)
      // The first version needs an explicit render, since no update has happened yet.
      showCurrent()
      size = Dimension(1000, 640)
      setLocationRelativeTo(null)
    }

    /** Asks for a new version made from the current one by [call] and appends it; the new version is shown. */
    private fun addVersion(call: suspend (TransformResult) -> Result<TransformResult>) {
      // The base is captured now, so moving to another version while the request runs doesn't
      // change what is refined. The result is appended at whatever position is current when it
      // arrives.
      val previous = session.currentEntry.transformResult
      val job = scope.launch {
        val result = call(previous)
        // Session and toolbar state are changed only on the EDT.
        withContext(Dispatchers.EDT) {
          // On failure nothing is appended. The notification's retry calls addVersion again with
          // the same call, taking the version current at that moment as its base.
          result.fold(
            onSuccess = { newResult ->
              session.appendFromCurrentPosition(TransformSession.Entry.fromResult(project, newResult))
              session.addTransformResultEvent(TransformResultEvent.Display(newResult))
            },
            onFailure = { t -> notifyTransformError(project, title, "sml.studiobot.transform.error", t) { addVersion(call) } },
          )
          toolbar.updateActionsAsync()
        }
      }
      // Registered right after launch so that regenerate and refine see the job at once; the
      // refresh below shows the disabled state.
      session.addPendingJob(job)
      toolbar.updateActionsAsync()
    }

    private fun showCurrent() {
      heading.text = " " + session.getCurrentIndexedDisplayQuery(80)
      // Tabs are rebuilt from scratch on every update, one for each request of the current version
      // that has a document pair.
      tabs.removeAll()
      for ((index, request) in session.currentEntry.diffRequestChain.requests.withIndex()) {
        val pair = session.currentEntry.documentPairs().getOrNull(index) ?: continue
        val original = textArea(pair.first.document.text)
        val proposed = textArea(pair.second.document.text)
        // Marks the changed lines on both sides.
        for (fragment in ComparisonManager.getInstance()
          .compareLines(original.text, proposed.text, ComparisonPolicy.DEFAULT, DumbProgressIndicator.INSTANCE)) {
          // The left side marks removed ranges and the right side added ones. For a pure insertion
          // the left range is empty, and mark skips it.
          mark(original, fragment.startOffset1, fragment.endOffset1, REMOVED)
          mark(proposed, fragment.startOffset2, fragment.endOffset2, ADDED)
        }
        val titles = (request as? ContentDiffRequest)?.contentTitles.orEmpty()
        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, titled(original, titles.getOrNull(0)), titled(proposed, titles.getOrNull(1)))
        // Both sides start at equal width and share extra space equally.
        split.resizeWeight = 0.5
        tabs.addTab(request.title ?: "", split)
      }
      toolbar.updateActionsAsync()
    }

    private fun textArea(text: String) = JTextArea(text).apply { isEditable = false; font = java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 13) }

    private fun titled(area: JTextArea, title: String?) =
      JPanel(BorderLayout()).apply { add(JLabel(title ?: ""), BorderLayout.NORTH); add(JScrollPane(area), BorderLayout.CENTER) }

    private fun mark(area: JTextArea, start: Int, end: Int, color: Color) {
      if (end > start) area.highlighter.addHighlight(start, end, DefaultHighlighter.DefaultHighlightPainter(color))
    }

    /**
     * The enabled lambda is called on the EDT at each update, where the window's state may be
     * read.
     */
    private fun action(key: String, enabled: () -> Boolean, perform: () -> Unit) =
      object : DumbAwareAction(SmlBundle.message(key)) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
        override fun update(e: AnActionEvent) { e.presentation.isEnabled = enabled() }
        override fun actionPerformed(e: AnActionEvent) = perform()
      }
  }

  /**
   * Background tints for added and removed ranges.
   */
  private val ADDED = Color(0xC8, 0xF0, 0xC8)
  private val REMOVED = Color(0xF5, 0xCC, 0xCC)
}
