/*
 * Offers the privacy choices of the current PrivacyOptOutSubmitter. Update asks the submitter
 * whether the entry belongs in the status bar, and a click opens its dialog.
 */
package com.android.studio.ml.action

import com.android.studio.ml.PrivacyOptOutSubmitter
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shows the active model provider's privacy choices; hidden when the provider offers none or asks to hide them. */
class ShowPrivacyOptOutAction(private val scope: CoroutineScope, title: String = "Privacy Settings...") :
  DumbAwareAction(title) {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // With no submitter, null == true is false, so the action is hidden.
    e.presentation.isEnabledAndVisible = PrivacyOptOutSubmitter.instance?.shouldShowPrivacyDialogInStatusBar() == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The instance is read again at click time, and a click does nothing when it is null.
    val submitter = PrivacyOptOutSubmitter.instance ?: return
    // Main dispatcher, because the call shows a dialog.
    scope.launch(Dispatchers.Main) { submitter.showPrivacyOptOutDialog() }
  }
}
