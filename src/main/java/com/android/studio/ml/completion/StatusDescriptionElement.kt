package com.android.studio.ml.completion

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DecorativeElement
import org.jetbrains.annotations.VisibleForTesting

/**
 * Action that shows descriptive status text instead of a keyboard shortcut.
 *
 * This action is not intended to be actually triggerable but instead to be nested inside an
 * ActionGroup. It will appear as a line of text.
 */
@VisibleForTesting
internal class StatusDescriptionElement(statusText: String?) : DecorativeElement() {
  init {
    templatePresentation.setText(statusText)
  }

  override fun update(e: AnActionEvent) {
    // Disabled so selecting the line triggers nothing.
    e.presentation.setEnabled(false)
    val text = e.presentation.text
    // Hidden when there is no text, so the group shows no empty row.
    e.presentation.setVisible(text != null && !text.isEmpty())
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update only reads the presentation, so it can run off the UI thread.
    return ActionUpdateThread.BGT
  }
}
