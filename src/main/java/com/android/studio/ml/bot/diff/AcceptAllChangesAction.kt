package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.SwingUtilities

/**
 * Accepts every change of the version shown in the diff: writes it into the files and closes the review.
 * The action is disabled while [disabledSupplier] answers true or a regeneration is still running.
 */
open class AcceptAllChangesAction(private val disabledSupplier: () -> Boolean = { false }) :
  DumbAwareAction(SmlBundle.message("sml.studiobot.diff.acceptAll")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val session = e.getData(BotDiffUtils.TRANSFORM_SESSION)
    e.presentation.isEnabled =
      e.project != null && session != null && session.isNotEmpty() && !session.hasPendingJobs() && !disabledSupplier()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val session = e.getData(BotDiffUtils.TRANSFORM_SESSION) ?: return
    BotDiffUtils.acceptAll(project, session)
    // Closing the review window ends the session, which reports it.
    e.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)?.let { SwingUtilities.getWindowAncestor(it) }?.dispose()
  }
}
