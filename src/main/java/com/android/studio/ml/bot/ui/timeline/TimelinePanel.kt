/*
 * Shows a chat timeline: a vertical list of message panels inside a scroll pane, with a query bar,
 * a hidden error banner and a notice at the bottom, and an optional top banner. When the timeline
 * has no children, an empty-state panel with sample queries is shown instead. Timeline commands
 * arrive on a flow and are handled one at a time on the EDT by handleCommand, which finds message
 * panels by messageId and adds, updates or removes them. A container listener on the timeline
 * swaps the center view after every add or remove. Between batch start and end commands, scrolling
 * to the bottom is held back and then done once.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.Message
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.util.ImageTransferable
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.onAction
import com.android.studio.ml.util.revalidateAndRepaint
import com.android.studio.ml.util.whenSizeChanges
import com.android.tools.idea.studiobot.Citation
import com.intellij.codeInsight.codeVision.ui.popup.layouter.bottom
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.ContainerEvent
import java.awt.event.ContainerListener
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.border.CompoundBorder
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Both flows are collected for as long as scope is active. Each emission is handed to the EDT, so
 * the handlers may touch Swing components. onUserQuerySubmit is reached from the query bar and
 * from the empty state's sample queries.
 */
class TimelinePanel(
  private val project: Project,
  private val disposable: Disposable,
  private val scope: CoroutineScope,
  private val settings: StudioBotAppSettings,
  commands: Flow<TimelineUiCommand>,
  isBusy: Flow<Boolean>,
  onUserQuerySubmit: (BotTimelineQuery) -> Unit,
) : BorderLayoutPanel() {

  private val logger = Logger.getInstance(TimelinePanel::class.java)

  /**
   * Holds only the timeline entries. VerticalListLayout sets the gap between them, and the scaled
   * top and bottom borders add space above the first entry and below the last.
   */
  private val timeline = JPanel().apply {
    border = JBUI.Borders.empty(JBUIScale.scale(8), 0, JBUIScale.scale(16), 0)

    layout = VerticalListLayout(StudioBotUi.Metrics.Timeline.messageGap, this)
  }
  /**
   * A sample query goes straight to onUserQuerySubmit, so it skips the query bar's blank-query
   * check.
   */
  private val emptyState = EmptyStatePanel { onUserQuerySubmit(BotTimelineQuery(it)) }

  /**
   * Not added in init; onTimelineMessagesCountChange puts it in the center once the timeline has
   * at least one component.
   */
  private val scrollPane = JBScrollPane(timeline, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER).apply {
    if (ApplicationManager.getApplication().isInternal) {
      // Ctrl + left click copies the last question and answer as an image
      onAction { event ->
        if (event.button != MouseEvent.BUTTON1 || event.modifiersEx and MouseEvent.CTRL_DOWN_MASK != MouseEvent.CTRL_DOWN_MASK) return@onAction

        copyLastQaScreenshot()
      }
    }
  }

  private val experimentalNoticeLabel = ResponsiveJBLabel {
    setTextWithLinks(SmlBundle.message("sml.studiobot.timeline.experimentalNotice.html"))
    font = JBFont.small()
  }.apply {
    setCopyable(true)
    setAllowAutoWrapping(true)
    foreground = UIUtil.getLabelInfoForeground()
    border = JBUI.Borders.empty(StudioBotUi.Metrics.Timeline.ExperimentalNotice.insets)
    verticalTextPosition = SwingConstants.TOP
  }

  /**
   * Blank or whitespace-only queries are logged and dropped. Any other query goes to the caller's
   * handler unchanged.
   */
  internal val queryBar = QueryBar(project, disposable, scope, settings) { query ->
    if (query.query.isNotBlank()) {
      onUserQuerySubmit(query)
    } else {
      logger.warn("Ignoring blank query...")
    }
  }

  /**
   * Hidden until a DisplayGeolockError command arrives. Dismissing only hides it, so a later
   * command can show it again.
   */
  private val errorPanel = BannerPanel.createErrorVariant(
    disposable,
    SmlBundle.message("sml.studiobot.onboarding.step1.auth.geoLocked.label.html",
                      ApplicationInfo.getInstance().versionName),
    onDismiss = { isVisible = false }
  ).apply {
    isVisible = false
    // Wraps the banner's own border in 12px of horizontal padding instead of replacing it.
    border = CompoundBorder(JBUI.Borders.empty(0, 12), border)
  }

  /**
   * Stacks the error banner, the query bar and the experimental notice, in that order from top to
   * bottom.
   */
  private val queryPanel: BorderLayoutPanel = BorderLayoutPanel().apply {
    // Add error panel above query bar
    addToTop(errorPanel)
    addToBottom(
      BorderLayoutPanel().apply {
        addToTop(queryBar)
        // Display experimental notice below query bar
        addToBottom(experimentalNoticeLabel)
      })
  }

  /**
   * Skips any child that is not a MessagePanel. Every lookup by messageId scans this list, and an
   * id that is not present gives null from firstOrNull.
   */
  private fun getMessagePanels(): List<MessagePanel> {
    return timeline.components.filterIsInstance<MessagePanel>()
  }

  init {
    // The timeline starts empty, so the empty state is the matching center view before the
    // listener ever fires.
    addToCenter(emptyState)
    addToBottom(queryPanel)
    // Each add or remove on the timeline recomputes the center view. This includes components
    // removed by removeAll when a ClearMessages command arrives.
    timeline.addContainerListener(object : ContainerListener {
      override fun componentAdded(e: ContainerEvent) {
        onTimelineMessagesCountChange(timeline.components.size)
      }

      override fun componentRemoved(e: ContainerEvent) {
        onTimelineMessagesCountChange(timeline.components.size)
      }
    })

    // onEach runs upstream of flowOn, so it runs on Dispatchers.Default. The command itself is
    // then launched on the EDT.
    commands.onEach { command ->
      logger.trace("Command received: $command")
      scope.launch(Dispatchers.EDT) {
        handleCommand(command)
      }
    }.flowOn(Dispatchers.Default).launchIn(scope)

    // Submission is blocked while busy; canSubmit is set to the inverse of each emitted value.
    isBusy.onEach { isBusy ->
      logger.trace("isBusy changed: $isBusy")
      scope.launch(Dispatchers.EDT) {
        queryBar.canSubmit = !isBusy
      }
    }.flowOn(Dispatchers.Default).launchIn(scope)

  }

  override fun addNotify() {
    super.addNotify()
    // Focus is requested on a later EDT turn, after the panel has joined a displayable hierarchy.
    ApplicationManager.getApplication().invokeLater { queryBar.requestFocus() }
  }

  /**
   * Keys off every child of the timeline, not only message panels. Each change first checks the
   * current parent, so repeated calls with the same count do no relayout. For example, adding the
   * first message gives newCount 1: emptyState is removed, scrollPane is added, and the layout is
   * revalidated once.
   */
  private fun onTimelineMessagesCountChange(newCount: Int) {
    logger.debug("Timeline messages count changed, it's now $newCount")
    var needsInvalidate = false

    if (newCount > 0) {
      if (emptyState.parent == this) {
        remove(emptyState)
        needsInvalidate = true
      }
      if (scrollPane.parent != this) {
        addToCenter(scrollPane)
        needsInvalidate = true
      }
    } else {
      // Runs on every zero count, even when the empty state is already showing.
      emptyState.refreshSampleQueries()
      if (scrollPane.parent == this) {
        remove(scrollPane)
        needsInvalidate = true
      }
      if (emptyState.parent != this) {
        addToCenter(emptyState)
        needsInvalidate = true
      }
    }

    if (needsInvalidate) {
      logger.debug("Revalidating layout, as something changed. Current content: ${(layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER)}")
      invalidate()
      revalidateAndRepaint()
    }
  }

  @RequiresEdt
  internal fun handleCommand(command: TimelineUiCommand) {
    when (command) {
      is TimelineUiCommand.AppendMessage -> {
        appendMessageToPanel(command.message)
      }

      is TimelineUiCommand.AppendChunkToMessage -> {
        appendChunkToMessage(command.messageId, command.chunk)
      }

      is TimelineUiCommand.AppendVerifiedChunkToMessage -> {
        appendChunkToMessage(command.messageId, command.chunk, true)
      }

      is TimelineUiCommand.AppendCitationsToMessage -> {
        appendCitationsToMessage(command.messageId, command.citations)
      }

      is TimelineUiCommand.RemoveMessage -> {
        removeMessageFromPanel(command.messageId)
      }

      is TimelineUiCommand.ToggleProgressOnMessage -> {
        toggleMessageProgress(command.messageId, command.isInProgress)
      }
      is TimelineUiCommand.ShowFeedbackOnMessage -> {
        showMessageFeedback(command.messageId, command.feedbackModel)
      }
      TimelineUiCommand.ClearMessages -> {
        // Clears the stored query history in settings as well as the visible messages. The
        // container listener then brings back the empty state.
        settings.clearQueryHistory()
        timeline.removeAll()
      }

      TimelineUiCommand.StartBatchUpdate -> {
        // While the flag is set, scrollToBottomOfTimeline returns at once, so replaying many
        // messages schedules no scrolls. EndBatchUpdate clears the flag and scrolls once.
        isLoadingHistory = true
      }

      TimelineUiCommand.EndBatchUpdate -> {
        isLoadingHistory = false
        scrollToBottomOfTimeline()
      }

      TimelineUiCommand.DisplayGeolockError -> {
        errorPanel.isVisible = true
      }
      TimelineUiCommand.ClearQuery -> {
        queryBar.clearQuery()
      }
      TimelineUiCommand.HideTopBanner -> {
        removeTopBanner()
      }

      is TimelineUiCommand.ShowTopBanner -> {
        showTopBanner(command.bannerModel)
      }
      is TimelineUiCommand.EnableQueryBar -> {
        enableQueryBar()
      }
      TimelineUiCommand.DisableQueryBar -> {
        disableQueryBar()
      }
    }
  }

  /**
   * handleCommand never passes revalidate, so the scroll pane is revalidated after every append.
   */
  private fun appendMessageToPanel(message: Message, revalidate: Boolean = true) {
    logger.trace("Adding message: $message")
    val messageComponent = MessagePanel(project, disposable, scope).apply {
      display(message)
    }

    timeline.add(messageComponent)
    if (revalidate) {
      scrollPane.revalidateAndRepaint()
    }
    scrollToBottomOfTimeline()
  }

  private fun appendChunkToMessage(
    messageId: Long,
    chunk: MessageChunk,
    verified: Boolean = false,
  ) {
    // If ids repeat, only the first matching panel is updated.
    val messagePanel = getMessagePanels().firstOrNull { it.messageId == messageId }
    if (messagePanel == null) {
      logger.error("Trying to add chunk to message $messageId, but it's not visible")
      return
    }

    if (verified) {
      messagePanel.appendVerifiedChunk(chunk)
    } else {
      messagePanel.appendMessageChunk(chunk)
    }

    // Scrolls only when the chunk went to the last panel, so streaming into an older message does
    // not move the view.
    if (messagePanel == getMessagePanels().last()) {
      scrollToBottomOfTimeline()
    }
  }

  private var isLoadingHistory = false

  /**
   * Registers a one-shot callback for the timeline's next size change, which follows from the new
   * content being laid out. It then scrolls, on a later EDT turn, to a 1x1 rectangle at the
   * preferred height, which is the bottom of the list.
   */
  private fun scrollToBottomOfTimeline() {
    if (isLoadingHistory) return

    timeline.whenSizeChanges(once = true) {
      ApplicationManager.getApplication().invokeLater {
        timeline.scrollRectToVisible(Rectangle(0, timeline.preferredSize.height, 1, 1))
      }
    }
  }

  private fun appendCitationsToMessage(messageId: Long, citations: List<Citation>) {
    val messagePanel = getMessagePanels().firstOrNull { it.messageId == messageId }
    if (messagePanel == null) {
      logger.error("Trying to add citations to message $messageId, but it's not visible")
      return
    }

    // An empty list is only logged, but the scroll check below still runs.
    if (citations.isNotEmpty()) {
      messagePanel.appendCitations(citations)
    } else {
      logger.warn("Trying to append an empty citations list to message $messageId was ignored")
    }

    if (messagePanel == getMessagePanels().last()) {
      scrollToBottomOfTimeline()
    }
  }

  private fun removeMessageFromPanel(messageId: Long) {
    val panelToRemove = getMessagePanels().firstOrNull { it.messageId == messageId }
    if (panelToRemove == null) {
      logger.error("Trying to remove message $messageId from timeline, but it is not there")
      return
    }
    removeItemPanel(panelToRemove)
  }

  /**
   * Accepts any JPanel. The container listener reacts to the removal, so removing the last child
   * brings back the empty state.
   */
  private fun removeItemPanel(panelToRemove: JPanel) {
    logger.info("Removing item panel: $panelToRemove")
    timeline.remove(panelToRemove)
    scrollPane.revalidateAndRepaint()
  }

  private fun toggleMessageProgress(messageId: Long, isInProgress: Boolean) {
    val messagePanel = getMessagePanels().firstOrNull { it.messageId == messageId }
    if (messagePanel == null) {
      logger.error("Trying to set progress state on $messageId, but it is not there")
      return
    }

    messagePanel.setInProgress(isInProgress)
    // Turning progress off also marks reception as complete. Turning it on only sets the flag.
    if (!isInProgress) {
      // Generation is completed
      messagePanel.onMessageReceptionCompleted()
    }
  }

  private fun showMessageFeedback(messageId: Long, feedbackModel: MessageFeedbackModel) {
    val messagePanel = getMessagePanels().firstOrNull { it.messageId == messageId }
    if (messagePanel == null) {
      logger.error("Trying to display feedback buttons for $messageId, but it is not there")
      return
    }

    messagePanel.showFeedbackButtons(feedbackModel)
  }

  /**
   * Treats the last two message panels as the question and its answer. Paints the whole timeline
   * into an image and crops from the top of the question to the bottom of the response.
   * scaleFactor maps component pixels to image pixels: a 1000px-high timeline painted into a
   * 2000px image gives 2.0, so a question at y=400 starts at image row 800.
   */
  private fun copyLastQaScreenshot() {
    val panels = getMessagePanels()

    if (panels.size < 2) {
      logger.warn("Cannot copy last Q&A to clipboard as there is no Q&A to copy")
      return
    }

    val questionPanel = panels[panels.lastIndex - 1]
    val responsePanel = panels.last()

    val timelineImage = UIUtil.createImage(timeline, timeline.bounds.width, timeline.bounds.height, BufferedImage.TYPE_INT_RGB)
    timeline.paint(timelineImage.graphics)

    val scaleFactor = timelineImage.height.toFloat() / timeline.height

    val qaImage = timelineImage.getSubimage(
      0, (questionPanel.y * scaleFactor).roundToInt(),
      timelineImage.width,
      ((responsePanel.bounds.bottom - questionPanel.y) * scaleFactor).roundToInt()
    )

    logger.debug("Copying last Q&A to the clipboard (size: ${qaImage.width}x${qaImage.height})")

    // Any exception from building the transferable or setting the clipboard is caught and
    // discarded.
    runCatching {
      val transferable = ImageTransferable(qaImage)
      Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
    }
  }

  /**
   * Only one top banner is kept; showing a new one replaces the current one.
   */
  private var topBanner: BannerPanel? = null

  private fun showTopBanner(bannerModel: TimelineBanner) {
    // INFORMATION banners take no actions, and dismissing one only hides it. Dismissing a NOTICE
    // banner also calls the model's onDismiss. WARNING and ERROR banners get their dismiss handler
    // from dismissIfNotStickyAction.
    val newBanner = when (bannerModel.severity) {
      TimelineBanner.Severity.INFORMATION -> BannerPanel.createInfoVariant(
        disposable,
        bannerModel.text,
        onDismiss = { isVisible = false }
      )
      TimelineBanner.Severity.NOTICE -> BannerPanel.createNoticeVariant(
        disposable = disposable,
        text = bannerModel.text,
        onDismiss = { isVisible = false; bannerModel.onDismiss?.invoke() },
        actions = bannerModel.actions
      )

      TimelineBanner.Severity.WARNING -> BannerPanel.createWarningVariant(disposable, bannerModel.text,
                                                                          onDismiss = dismissIfNotStickyAction(bannerModel),
                                                                          actions = bannerModel.actions)

      TimelineBanner.Severity.ERROR -> BannerPanel.createErrorVariant(disposable, bannerModel.text,
                                                                      onDismiss = dismissIfNotStickyAction(bannerModel),
                                                                      actions = bannerModel.actions)
    }
    // The old banner must be removed first. Adding to the top slot would otherwise leave it as a
    // child of this panel.
    topBanner?.let { remove(it) }
    topBanner = newBanner
    addToTop(newBanner)

    revalidateAndRepaint()
  }

  private fun removeTopBanner() {
    // Does nothing when no banner is shown.
    val banner = topBanner ?: return
    remove(banner)
    topBanner = null

    revalidateAndRepaint()
  }

  /**
   * Returns null for a sticky banner. Otherwise it returns a handler that only hides the panel.
   */
  private fun dismissIfNotStickyAction(bannerModel: TimelineBanner): (BannerPanel.() -> Unit)? =
    if (!bannerModel.isSticky) fun BannerPanel.() { isVisible = false } else null

  private fun enableQueryBar() {
    // Sets whether the query area itself is enabled, separately from the canSubmit flag driven by
    // isBusy.
    queryBar.setQueryAreaEnabled(true)
  }

  private fun disableQueryBar() {
    queryBar.setQueryAreaEnabled(false)
  }
}
