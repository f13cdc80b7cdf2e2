package com.android.studio.ml

import com.android.flags.Flag
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Can be used as an abstract base class to create an action that needs a single file selected. It
 * runs in the background to prevent blocking the UI thread. Displays a progress bar.
 */
abstract class SingleSelectionStudioBotAction(
  private val progressIndicatorText: String,
  private val flag: Flag<Boolean>?,
) : AnAction() {
  /**
   * Converts the input file to a canonical set of input files on which to run the action. Note
   * that if the conversion returns an empty list, the action will be disabled.
   */
  protected abstract fun mapToFiles(file: VirtualFile): List<VirtualFile>

  protected abstract suspend fun sendAndProcessResponse(
    project: Project,
    filteredFiles: List<VirtualFile>,
  )

  /**
   * update is called on a background thread, so isEnabled and mapToFiles run off the UI thread as
   * well.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun isEnabled(project: Project) = true

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // When the flag is off, the action is hidden rather than only greyed out.
    if (flag != null && !flag.get()) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    val selectedFiles = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)
    // If no files or more than one file is selected, the action is disabled but stays visible.
    if (selectedFiles.isNullOrEmpty() || selectedFiles.size > 1) {
      e.presentation.isEnabled = false
      return
    }
    val selectedFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE)
    if (selectedFile == null) {
      e.presentation.isEnabled = false
      return
    }
    // mapToFiles runs on every update, so an empty result greys out the action before it can be
    // invoked.
    e.presentation.isEnabled = isEnabled(project) && mapToFiles(selectedFile).isNotEmpty()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // The flag is read again here instead of relying on update having already hidden the action.
    if (flag != null && !flag.get()) {
      return
    }

    // Unlike update, the selection count is not checked again; only the single focused file is
    // used.
    val selectedFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val filteredFiles = mapToFiles(selectedFile)
    if (filteredFiles.isEmpty()) {
      showStudioBotNotification(
        project,
        "No applicable files selected.",
        NotificationType.INFORMATION,
      )
      return
    }
    // The suspend call runs as a cancellable background task that shows progressIndicatorText.
    runCancellableWithProgressInBackground(project, progressIndicatorText) {
      sendAndProcessResponse(project, filteredFiles)
    }
  }
}
