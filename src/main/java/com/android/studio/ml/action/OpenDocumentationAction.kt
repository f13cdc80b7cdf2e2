/*
 * Opens a fixed documentation address in the browser.
 */
package com.android.studio.ml.action

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Opens the product documentation at [url] in the browser. */
class OpenDocumentationAction(private val url: String) : DumbAwareAction("Documentation") {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // A blank url both hides and disables the action, so it appears only when an address is given.
    e.presentation.isEnabledAndVisible = url.isNotBlank()
  }

  override fun actionPerformed(e: AnActionEvent) = BrowserUtil.browse(url)
}
