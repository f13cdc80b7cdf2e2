/*
 * Derives the cloud project id used by back-end requests by combining the user-tier state with the
 * project stored in settings. The result is held as a StateFlow, so readers take .value without
 * suspending.
 */
package com.google.tools.intellij.aiplugin

import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The cloud project the back end's requests name: the onboarded tier's project, else the one in settings. */
@Service
class CaicProjectService(coroutineScope: CoroutineScope) {
  private val settings = AiPluginSettingsProvider.getInstance()

  /**
   * A Ready tier's project wins, then a non-blank settings value, else null. Collection starts
   * eagerly, and the initial value comes from settings so it is usable before the first combined
   * emission.
   */
  val caicProjectId: StateFlow<String?> =
    combine(UserTierService.getInstance().currentState, settings.caicProjectSettingState) { state, inSettings ->
      (state as? UserTierService.State.Ready)?.cloudAiCompanionProjectId ?: inSettings?.takeIf { it.isNotBlank() }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, settings.getCaicProjectIdStoredInSettings()?.takeIf { it.isNotBlank() })
}
