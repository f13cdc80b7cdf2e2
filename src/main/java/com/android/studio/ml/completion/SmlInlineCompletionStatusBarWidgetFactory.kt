/*
 * Shows, in the status bar, whether inline code completion can run for the project and its
 * selected file, and offers related actions when clicked. The factory makes one Widget per
 * project. Each widget sends every relevant event as a reason string into one unbounded channel:
 * auth or quota changes, settings changes, editor selection, dumb mode and onboarding. A single
 * coroutine reads that channel, recomputes the status and repaints only when the status changed.
 * The icon and tooltip read the cached status, and the popup puts a status row, drawn by a custom
 * renderer, above the actions.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.action.ConfigureStudioBotAction
import com.android.studio.ml.action.EnableCompletionsAction
import com.android.studio.ml.action.LoginToStudioBotAction
import com.android.studio.ml.action.LogoutAction
import com.android.studio.ml.action.OpenDocumentationAction
import com.android.studio.ml.action.ShowPrivacyOptOutAction
import com.android.studio.ml.action.SubmitFeedbackAction
import com.android.studio.ml.aiexclude.ShowBlockingAiExcludeFilesAction
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.impl.status.EditorBasedWidget
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.PopupFactoryImplCompat
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.popup.list.PopupListElementRenderer
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.VisibleForTesting

/** Implements the status bar widget for completions. */
class SmlInlineCompletionStatusBarWidgetFactory : StatusBarWidgetFactory {
  override fun getId() = "smlCompletionWidgetFactory"

  override fun getDisplayName() = ProductBrandingProvider.getInstance().completionStatusProductPrefix

  override fun createWidget(project: Project): StatusBarWidget {
    return Widget(project)
  }

  /**
   * The widget is offered for every project; when completion cannot run, the widget reports why
   * through its status instead of being hidden.
   */
  override fun isAvailable(project: Project): Boolean {
    return true
  }

  /**
   * Tests can inject a coroutine scope; otherwise a new one is created. Either way, disposing the
   * widget cancels that scope, which stops every collector and the status loop started in init.
   */
  @VisibleForTesting
  class Widget(project: Project, coroutineScope: CoroutineScope? = null) : EditorBasedWidget(project), StatusBarWidget.IconPresentation, StatusBarWidget.Multiframe {
    private val coroutineScope = coroutineScope ?: createCoroutineScope()
    /**
     * The channel is unbounded, so trySend in refreshStatus never blocks the caller, which may be
     * a UI or listener thread, and never drops a reason for lack of space.
     */
    private val completionStatusUpdateTrigger = Channel<String>(Channel.UNLIMITED)
    /**
     * Volatile because the status loop writes this field while the UI getters and the click
     * handler read it. It reads NotLoggedIn until the first evaluation finishes.
     */
    @Volatile private var completionStatus: CompletionStatus = CompletionStatus.NotLoggedIn

    init {
      Disposer.register(this) { this.coroutineScope.cancel("Disposing") }

      // One consumer means determineCurrentStatus never runs twice at once for a widget. Queued
      // reasons are not merged, so each one causes its own evaluation.
      this.coroutineScope.launch {
        for (updateTriggerReason in completionStatusUpdateTrigger) {
          val existingStatus = completionStatus
          completionStatus = determineCurrentStatus()
          // The bar repaints only on a real change. For example, switching between two allowed
          // Kotlin files yields Active both times, so no updateWidget call is made.
          if (completionStatus == existingStatus) {
            thisLogger().debug("Completion widget status reevaluated and remains $completionStatus. Reason: $updateTriggerReason")
          }
          else {
            thisLogger().debug("Completion widget status reevaluated and is updated $existingStatus -> $completionStatus. Reason: $updateTriggerReason")
            // statusBar is null while the widget is not installed, and the safe call then skips
            // the repaint; the new status is still stored for later reads.
            statusBar?.updateWidget(ID()) // correct thread?
          }
        }
      }

      // Each emitted value serves only to queue a refresh and is not stored;
      // determineCurrentStatus later reads the login and authorization state again itself.
      this.coroutineScope.launch {
        Authenticator.current().authenticationState.collect { state ->
          refreshStatus("auth state (loggedInt: ${state.hasLoggedIn}, authorized: ${state.hasAuthorized})")
        }
      }

      // This collector likewise only triggers a refresh; the quota value is read again from
      // quotaStatus.value during evaluation.
      this.coroutineScope.launch {
        ModelProvider.activeModelProvider().completionModel.quotaStatus.collect { quotaStatus ->
          refreshStatus("Usage limit status changed. QuotaStatus: ${if (quotaStatus is CompletionModel.QuotaStatus.OK) "OK" else "limit reached"}.")
        }
      }

      StudioBotSettingsNotificationService.getInstance().addListener(this) {
        refreshStatus("settings change")
      }

      EditorFocusChangeListener.getInstance().addWidget(this)
      // These subscriptions use the base widget's message bus connection, so they last as long as
      // the widget does.
      myConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
        override fun selectionChanged(event: FileEditorManagerEvent) {
          refreshStatus("selectionChanged")
        }

        override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
          refreshStatus("fileOpened")
        }

        override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
          refreshStatus("fileClosed")
        }
      })
      // Dumb mode changes the result because determineCurrentStatus returns Indexing while the
      // project is dumb.
      myConnection.subscribe(DumbService.DUMB_MODE, object : DumbService.DumbModeListener {
        override fun enteredDumbMode() {
          refreshStatus("enteredDumbMode")
        }

        override fun exitDumbMode() {
          refreshStatus("exitDumbMode")
        }
      })

      project.service<ActiveOnboardingProvider>().shouldShowOnboarding
        .onEach { refreshStatus("shouldShowOnboarding") }
        .launchIn(this.coroutineScope)

      // This first evaluation is queued so the icon leaves the initial NotLoggedIn value without
      // waiting for an outside event.
      refreshStatus("initial status update")
    }

    override fun ID() = "SmlInlineCompletionStatusBarWidget"

    override fun getPresentation(): StatusBarWidget.WidgetPresentation {
      return this
    }

    override fun getTooltipText(): String {
      return completionStatus.statusTooltip
    }

    /**
     * The copy gets its own new scope instead of the injected one, and it starts its own listeners
     * and status loop.
     */
    override fun copy(): StatusBarWidget {
      return Widget(project)
    }

    override fun getIcon(): Icon {
      return completionStatus.icon
    }

    /**
     * The action list is built on each click from the status cached at that moment, so the popup
     * matches the icon the user clicked.
     */
    override fun getClickConsumer(): Consumer<MouseEvent> {
      return Consumer { mouseEvent ->
        val actions = getActions()
        val status = completionStatus
        val file = selectedFile

        // The exclusion action needs the selected file, so it is added only when the status blames
        // aiexclude and a file is still selected.
        if (status == CompletionStatus.FileInAiexclude && file != null) {
          actions.add(ShowBlockingAiExcludeFilesAction(project, coroutineScope, file))
        }

        val productName = ProductBrandingProvider.getInstance().completionStatusProductPrefix

        val actionPopupGroup = DefaultActionGroup(actions)
        val dataContext = DataContext.EMPTY_CONTEXT
        val presentationFactory = PresentationFactory()
        val options = ActionPopupOptions.create(false, false, true, false, -1, false, null)

        // Popup whose status row is rendered enabled and with an information icon.
        val popup = object : PopupFactoryImplCompat.ActionGroupPopup(null, productName, actionPopupGroup, dataContext, "popup", presentationFactory, options, null) {
          override fun getListElementRenderer(): ListCellRenderer<*> {
            return PopupListElementRendererWithStatus(this)
          }
        }

        popup.show(RelativePoint(mouseEvent))
      }
    }

    /**
     * The status description must stay the first element. The renderer finds it by type to give it
     * the information icon and an enabled label.
     */
    internal fun getActions(): MutableList<AnAction> {
      return mutableListOf<AnAction>(
        StatusDescriptionElement(completionStatus.detailedStatus),
        Separator.create(),
        EnableCompletionsAction(project),
        Separator.create(),
        ConfigureStudioBotAction(project),
        OpenDocumentationAction(ProductBrandingProvider.getInstance().documentationUrl),
        SubmitFeedbackAction(coroutineScope),
        ShowPrivacyOptOutAction(coroutineScope),
        LoginToStudioBotAction(coroutineScope),
        LogoutAction(coroutineScope)
      )
    }

    /**
     * This can be called from any thread, because it only queues the reason; the evaluation
     * happens later on the widget's coroutine scope.
     */
    internal fun refreshStatus(reason: String) {
      thisLogger().debug("Completion widget triggering refresh. Reason: $reason")
      completionStatusUpdateTrigger.trySend(reason)
    }

    /**
     * The checks run in priority order and the first failing one decides the result. For example,
     * a logged-out user in dumb mode sees NotLoggedIn, not Indexing, because the login check comes
     * first.
     */
    private fun determineCurrentStatus(): CompletionStatus {
      // Fails with the classloader in the message so a missing service can be traced.
      val settings = service<StudioBotAppSettings>()
      return if (!settings.isContextSharingEnabled(project)) {
        CompletionStatus.ContextSharingDisabled
      }
      else if (!settings.isCodeCompletionEnabled) {
        CompletionStatus.CodeCompletionDisabled
      }
      else if (!Authenticator.current().isLoggedIn) {
        CompletionStatus.NotLoggedIn
      }
      else if (!Authenticator.current().isAuthorized) {
        CompletionStatus.NotAuthorized
      }
      else if (DumbService.isDumb(project)) {
        CompletionStatus.Indexing
      }
      else {
        val modelProvider = ModelProvider.activeModelProvider()

        // Onboarding and missing requirements return at once, with the provider's message, so
        // quota and file checks run only when the provider is Ready.
        when (val state = modelProvider.state) {
          is ModelProvider.State.Onboarding -> return CompletionStatus.OnboardingNotComplete(state.statusMessage)
          is ModelProvider.State.MissingRequirements -> return CompletionStatus.MissingRequirements(state.statusMessage)
          is ModelProvider.State.Ready -> {}
        }

        // Only QuotaLimitReached changes the result; every other quota status goes on to the file
        // checks.
        when (val quotaStatus = modelProvider.completionModel.quotaStatus.value) {
          is CompletionModel.QuotaStatus.QuotaLimitReached -> return CompletionStatus.QuotaLimitExceeded(quotaStatus.message, quotaStatus.detailedMessage)
          else -> {}
        }

        val file = selectedFile
        // With no file selected, nothing can block completion, so the status is Active.
        if (file == null) {
          CompletionStatus.Active
        }
        else {
          val mimeType = MimeType.forVirtualFile(project, file)

          // A file whose MIME type is unknown or unsupported is reported as UnsupportedFileType
          // before any exclusion lookup.
          if (mimeType != null && modelProvider.completionModel.isSupportedLanguage(mimeType)) {
            val studioBot = service<StudioBot>()

            // Each exclusion status maps to exactly one completion status; INDEXING reuses the
            // same Indexing status as dumb mode.
            when (studioBot.aiExcludeService(project).getExclusionStatus(file)) {
              AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> CompletionStatus.FileOutsideProject
              AiExcludeService.ExclusionStatus.ALLOWED -> CompletionStatus.Active
              AiExcludeService.ExclusionStatus.EXCLUDED -> CompletionStatus.FileInAiexclude
              AiExcludeService.ExclusionStatus.INDEXING -> CompletionStatus.Indexing
            }
          }
          else {
            CompletionStatus.UnsupportedFileType
          }
        }
      }
    }
  }

  private class PopupListElementRendererWithStatus(list: ListPopupImpl) : PopupListElementRenderer<PopupFactoryImpl.ActionItem>(list) {
    override fun customizeComponent(list: JList<out PopupFactoryImpl.ActionItem>?, value: PopupFactoryImpl.ActionItem?, isSelected: Boolean) {
      super.customizeComponent(list, value, isSelected)
      val action = value?.action
      if (action is StatusDescriptionElement) {
        // Fix incorrectly disabled label.
        myTextLabel.setEnabled(true)
      }
    }

    /**
     * Only the status row gets the information icon; every other row keeps its icon from the base
     * renderer.
     */
    override fun getItemIcon(value: PopupFactoryImpl.ActionItem?, isSelected: Boolean): Icon? {
      val action = value?.action
      if (action is StatusDescriptionElement) {
        return AllIcons.General.Information
      }
      return super.getItemIcon(value, isSelected)
    }
  }
}
