/*
 * Persists the project id and the banner flag to aiplugin.xml through the platform's state
 * component, and mirrors the project id in a StateFlow for listeners. Both paths that change the
 * id write to the flow too, which keeps the flow equal to the stored value: updateCaicProjectId
 * from code and loadState from storage. Only the code path also tells the bot settings that they
 * changed.
 */
package com.google.tools.intellij.aiplugin.state

import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The cloudcode_pa back end's settings: the chosen cloud project and whether the privacy notice was dismissed. */
@Service
@State(name = "AiPluginSettings", storages = [Storage("aiplugin.xml")])
class AiPluginSettingsProvider : SimplePersistentStateComponent<AiPluginSettingsProvider.SettingsState>(SettingsState()) {
  class SettingsState : BaseState() {
    var caicProjectId by string()
    var privacyBannerDismissed by property<Boolean?>(null)
  }

  /**
   * Seeded from the default state given to the constructor; loadState overwrites it once the
   * stored settings are read.
   */
  private val _caicProjectSettingState = MutableStateFlow(state.caicProjectId)

  /** The cloud project in settings (null or blank when none is chosen). */
  val caicProjectSettingState: StateFlow<String?> = _caicProjectSettingState.asStateFlow()

  fun getCaicProjectIdStoredInSettings(): String? = state.caicProjectId

  fun updateCaicProjectId(projectId: String?) {
    state.caicProjectId = projectId
    _caicProjectSettingState.value = projectId
    StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
  }

  /** Null until the notice was shown once. */
  val privacyBannerDismissed: Boolean?
    get() = state.privacyBannerDismissed

  /**
   * Unlike the project id, this flag has no flow and sends no settings notification.
   */
  fun updatePrivacyBannerDismissed(dismissed: Boolean) {
    state.privacyBannerDismissed = dismissed
  }

  override fun loadState(state: SettingsState) {
    super.loadState(state)
    _caicProjectSettingState.value = state.caicProjectId
  }

  companion object {
    @JvmStatic fun getInstance(): AiPluginSettingsProvider = service()
  }
}
