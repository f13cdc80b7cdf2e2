/*
 * Builds the timeline's query input panel: a text area on top, a scaled gap, and a right-aligned
 * toolbar with history and submit actions at the bottom. Submitting is gated by two observable
 * flags, one set when the text is non-blank and one set by the parent through canSubmit; each
 * change to either flag asks the toolbar to refresh, so the submit button's enabled state follows
 * both. Whether it comes from the button or from the text area's own submit, a submission passes
 * through submitQuery, which re-checks the gate, hands the query to the callback and then clears
 * the text. Text staged through the project's BotToolWindowService replaces the current input on
 * the EDT.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.RoundedRectangleBorder
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.setDefaultButtonStyle
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.whenMousePressed
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.JButtonAction
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.KeyStroke
import javax.swing.border.Border
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Query input panel of the timeline.
 */
@Suppress("UnstableApiUsage")
class QueryBar(
  project: Project,
  private val disposable: Disposable,
  scope: CoroutineScope,
  private val settings: StudioBotAppSettings,
  private val onQuerySubmit: (BotTimelineQuery) -> Unit,
) : BorderLayoutPanel(8, 0) {

  private val submitAction = object : JButtonAction(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"), null, null) {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
    override fun update(e: AnActionEvent) {
      super.update(e)
      // Update runs on a background thread, and the button is enabled only while both the
      // non-blank flag and the parent flag are true.
      e.presentation.isEnabled = canSubmitQuery
    }

    // Takes a fresh snapshot of the text; submitQuery checks the gate again before anything is
    // sent.
    override fun actionPerformed(e: AnActionEvent) = submitQuery(botTimelineQuery)

    override fun createButton(): JButton {
      return JButton().apply {
        setDefaultButtonStyle(this)
        // Width is unbounded but height is capped at 26, so the toolbar layout cannot stretch the
        // button vertically.
        maximumSize = JBDimension(Int.MAX_VALUE, 26)
      }
    }
  }

  /**
   * The history lambda re-reads settings on each call, so entries added after construction are
   * included.
   */
  private val queryTextArea = QueryTextArea(
    historyProvider = { settings.queryHistory.map(InputHistoryEntry.Companion::from) },
    parentDisposable = disposable,
    onTextChange = { text -> isQueryNotBlank.set(text.isNotBlank()) },
    onSubmit = { submitQuery(botTimelineQuery) },
  )

  private val historyAction = HistoryAction(
    SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"),
    AllIcons.Vcs.History
  )

  /**
   * A computed getter: each read builds a new query from the current text, with attachments always
   * empty.
   */
  val botTimelineQuery: BotTimelineQuery get() = BotTimelineQuery(
    query = queryTextArea.text,
    attachments = emptyList(),
  )

  private val isQueryNotBlank = AtomicBooleanProperty(false)
  private val _parentAllowsSubmitting = AtomicBooleanProperty(false)

  /**
   * Both flags must hold, e.g. text "   " makes isQueryNotBlank false, so submitting is blocked
   * even when the parent allows it.
   */
  private val canSubmitQuery get() = isQueryNotBlank.get() && _parentAllowsSubmitting.get()
  /**
   * Exposes only the parent's permission; the text condition stays internal.
   */
  var canSubmit
    get() = _parentAllowsSubmitting.get()
    set(value) {
      _parentAllowsSubmitting.set(value)
    }

  private fun createBorder(): Border {
    return JBUI.Borders.compound(
      JBUI.Borders.empty(StudioBotUi.Metrics.Timeline.QueryBar.margins),
      QueryBarBorder()
    )
  }

  init {
    border = createBorder()

    whenMousePressed {
      queryTextArea.requestFocus()
    }

    // The border is rebuilt so scaled margins and theme colors are recomputed after a
    // look-and-feel switch, rather than keeping values captured at construction.
    afterLaFChanges(disposable) {
      border = createBorder()
      repaint()
    }

    addToTop(queryTextArea)
    addToCenter(Box.createVerticalStrut(JBUI.scale(StudioBotUi.Metrics.Timeline.QueryBar.textToolbarGapHeight)))

    val actionToolbar = createActionToolbar()
    val actionsPanel = BorderLayoutPanel().apply {
      isOpaque = false
      addToRight(BorderLayoutPanel().apply {
        isOpaque = false
        addToBottom(actionToolbar.component)
      })
    }
    addToBottom(actionsPanel)
    // Reflects the model state only at construction; later changes must come through
    // setQueryAreaEnabled.
    setQueryAreaEnabled(ModelProvider.activeModelProvider().state == ModelProvider.State.Ready)
    queryTextArea.requestFocus()
    val toolWindowService = project.service<BotToolWindowService>()
    // Null requests are skipped and the log keeps at most 250 characters; because onEach sits
    // upstream of flowOn(EDT), stageQuery touches Swing on the EDT, and collection lasts as long
    // as scope.
    toolWindowService.stageQueryRequests
      .filterNotNull()
      .onEach { request ->
        Logger.getInstance(QueryBar::class.java).debug("setQuery request received: ${request.query.take(250)}...")
        stageQuery(BotTimelineQuery(request.query))
      }
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)
  }

  private fun createActionToolbar(): ActionToolbar {
    val actionManager = ActionManager.getInstance()
    val group = DefaultActionGroup().apply {
      addAction(historyAction)
      addAction(submitAction)
    }
    val actionToolbar = actionManager.createActionToolbar("StudioBot.QueryBar", group, true).apply {
      component.putClientProperty("ActionToolbarImpl.importantToolbar", true)
      component.isOpaque = false
      disableReservePlaceAutoPopupIcon()
      useNoWrapLayoutPolicy()
      component.isOpaque = false
      component.border = null
      // Makes this panel the target, so the actions' data context comes from the query bar.
      targetComponent = this@QueryBar
    }
    // The toolbar does not observe these flags itself; these listeners re-run update() on each
    // change and are removed with the disposable.
    _parentAllowsSubmitting.afterChange(disposable) { actionToolbar.updateActionsAsync() }
    isQueryNotBlank.afterChange(disposable) { actionToolbar.updateActionsAsync() }

    return actionToolbar
  }

  private inner class HistoryAction(name: String, icon: Icon) : DumbAwareAction(name, null, icon) {
    init {
      // Alt+Up opens the query history from the text area
      registerCustomShortcutSet(
        CustomShortcutSet(KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), null)),
        queryTextArea
      )
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
    override fun update(e: AnActionEvent) {
      super.update(e)
      // History is enabled only once settings hold at least one entry.
      e.presentation.isEnabled = settings.queryHistory.isNotEmpty()
    }

    override fun actionPerformed(e: AnActionEvent) = queryTextArea.showHistoryPopup()
  }

  private fun submitQuery(query: BotTimelineQuery) {
    // Needed because the text area's onSubmit path bypasses the button's enabled state.
    if (!canSubmitQuery) return
    onQuerySubmit(query)
    // Text is cleared only after the callback returns, so if it throws, the query stays in the
    // area.
    clearQuery()
  }

  private fun stageQuery(query: BotTimelineQuery) {
    // Staging always replaces whatever the user had typed.
    clearQuery()

    queryTextArea.text = query.query

    focusQueryArea()
  }

  internal fun clearQuery() {
    queryTextArea.text = ""
  }

  override fun requestFocus() {
    queryTextArea.requestFocus()
  }

  private fun focusQueryArea() {
    queryTextArea.requestFocus()
    // The cursor goes to the end so the user can keep typing after the staged text.
    queryTextArea.placeCursorAtEndOfText()
  }

  internal fun setQueryAreaEnabled(value: Boolean) {
    queryTextArea.setTextAreaEnabled(value)
  }

  /**
   * Paints the rounded background and stroke from the timeline's query bar metrics and colors.
   */
  private class QueryBarBorder : RoundedRectangleBorder(
    insets = StudioBotUi.Metrics.Timeline.QueryBar.insets,
    cornerRadius = StudioBotUi.Metrics.Timeline.QueryBar.cornerRadius,
    backgroundColorProvider = StudioBotUi.Colors.Timeline.QueryBar.background,
    strokeColorProvider = StudioBotUi.Colors.Timeline.QueryBar.border,
    strokeThickness = StudioBotUi.Metrics.Timeline.QueryBar.strokeWidth
  )
}
