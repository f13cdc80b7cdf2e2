/*
 * Asks the user in a yes/no dialog whether to opt out. On yes, it sends a setUserSettings call
 * that turns off free-tier data collection for the current cloud project. The status-bar entry
 * appears only while the tier service is Ready and its current tier's privacy notice asks to be
 * shown.
 */
package com.google.tools.intellij.aiplugin.feedback

import com.android.studio.ml.PrivacyOptOutSubmitter
import com.google.api.services.cloudcode_pa.v1internal.model.SetCodeAssistGlobalUserSettingRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.service
import javax.swing.JOptionPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Lets a free-tier user stop the back end from using their data, through its global user setting. */
class AiPluginPrivacyOptOutSubmitter : PrivacyOptOutSubmitter {
  /**
   * SupervisorJob keeps the scope usable after a failed call, and the IO dispatcher keeps the
   * network call off the UI thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun showPrivacyOptOutDialog() {
    val answer = JOptionPane.showConfirmDialog(
      null,
      SmlIjBundle.message("aiplugin.freetier.privacy.banner.html"),
      SmlIjBundle.message("aiplugin.product.name"),
      JOptionPane.YES_NO_OPTION,
    )
    if (answer != JOptionPane.YES_OPTION) return
    // Read before launching, so the request uses the project current when the user answered. The
    // value may be null.
    val project = service<CaicProjectService>().caicProjectId.value
    scope.launch {
      runCatching {
        AiPluginApi.getInstance().setUserSettings(
          SetCodeAssistGlobalUserSettingRequest().setCloudaicompanionProject(project).setFreeTierDataCollectionOptin(false)
        )
      }.onFailure { AiPluginBackendLogger.INSTANCE.warn("Privacy opt-out failed", it) }
    }
  }

  /**
   * Any other tier state, or a missing tier, notice or flag, gives false.
   */
  override fun shouldShowPrivacyDialogInStatusBar(): Boolean =
    (UserTierService.getInstance().currentState.value as? UserTierService.State.Ready)
      ?.currentUserTier?.privacyNotice?.showNotice == true
}
