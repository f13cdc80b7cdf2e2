package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** How the user chose to share the code of their projects with the model. */
enum class ContextSharingMode {
  /** Not asked yet (or reset): treated as sharing; the model providers that ask keep the user in onboarding. */
  Unknown,
  AlwaysShare,
  /** Each project decides ([StudioBotProjectSettings.projectContextSharing]). */
  AskForEveryProject,
  NeverShare,
}

/** One past query of the chat; [isValid] when both fields are set. */
data class QueryHistoryEntry(var query: String? = null, var timestamp: Long? = null) {
  val isValid: Boolean
    get() = !query.isNullOrBlank() && timestamp != null
}

/** The assistant's application settings, persisted by the host. */
@Service(Service.Level.APP)
@State(name = "StudioBotAppSettings", storages = [Storage("studiobot.xml")])
class StudioBotAppSettings : SimplePersistentStateComponent<StudioBotAppSettings.SettingsState>(SettingsState()) {
  class SettingsState : BaseState() {
    var codeCompletionEnabled by property(true)
    var onboardingCompleted by property(false)
    var acceptedCurrentTerms by property(false)
    var contextSharingMode by enum(ContextSharingMode.Unknown)
    var queryHistory by list<QueryHistoryEntry>()
  }

  var isCodeCompletionEnabled: Boolean
    get() = state.codeCompletionEnabled
    set(value) = update { codeCompletionEnabled = value }

  /** Function form of [isCodeCompletionEnabled]. */
  @JvmName("isCodeCompletionEnabledNow")
  fun isCodeCompletionEnabled(): Boolean = isCodeCompletionEnabled

  var isOnboardingCompleted: Boolean
    get() = state.onboardingCompleted
    set(value) = update { onboardingCompleted = value }

  var acceptedCurrentTerms: Boolean
    get() = state.acceptedCurrentTerms
    set(value) = update { acceptedCurrentTerms = value }

  var contextSharingMode: ContextSharingMode
    get() = state.contextSharingMode ?: ContextSharingMode.Unknown
    set(value) = update { contextSharingMode = value }

  /** Past queries, oldest first. */
  val queryHistory: List<QueryHistoryEntry>
    get() = state.queryHistory.toList()

  /**
   * Adds [query] as the newest entry unless an equal entry is there already, which keeps its place so that the numbers
   * `/history` showed still recall the same queries with `!n`; the oldest beyond [MAX_HISTORY] are dropped.
   */
  fun saveQueryInHistory(query: String) {
    if (query.isBlank() || state.queryHistory.any { it.query == query }) return
    val entries = state.queryHistory + QueryHistoryEntry(query, System.currentTimeMillis())
    state.queryHistory = entries.takeLast(MAX_HISTORY).toMutableList()
  }

  fun clearQueryHistory() {
    state.queryHistory = mutableListOf()
  }

  private inline fun update(change: SettingsState.() -> Unit) {
    state.change()
    StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
  }

  companion object {
    const val MAX_HISTORY = 100

    @JvmStatic fun getInstance(): StudioBotAppSettings = service()
  }
}

/** Whether the code of [project] may be sent to the model as context. */
fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean =
  when (contextSharingMode) {
    ContextSharingMode.AlwaysShare, ContextSharingMode.Unknown -> true
    ContextSharingMode.NeverShare -> false
    ContextSharingMode.AskForEveryProject ->
      project.service<StudioBotProjectSettings>().projectContextSharing ==
        StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
  }
