/*
 * Keeps one project's answer about sharing its context with the assistant, stored in
 * studiobot.project.xml through the platform's persistent state. Reads go through the state bean,
 * and each write is stored and then broadcast through the app-wide settings notification service.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/** The assistant's settings of one project (a project service). */
interface StudioBotProjectSettings {
  /** The project's answer when [ContextSharingMode.AskForEveryProject] is chosen. */
  var projectContextSharing: StudioBotProjectSettingsImpl.ProjectContextSharing
}

@State(name = "StudioBotProjectSettings", storages = [Storage("studiobot.project.xml")])
class StudioBotProjectSettingsImpl :
  SimplePersistentStateComponent<StudioBotProjectSettingsImpl.ProjectState>(ProjectState()), StudioBotProjectSettings {
  /**
   * Unknown is both the stored default and the getter's fallback.
   */
  enum class ProjectContextSharing { Unknown, OptedIn, OptedOut }

  class ProjectState : BaseState() {
    var projectContextSharing by enum(ProjectContextSharing.Unknown)
  }

  /**
   * A null stored value reads as Unknown.
   */
  override var projectContextSharing: ProjectContextSharing
    get() = state.projectContextSharing ?: ProjectContextSharing.Unknown
    set(value) {
      state.projectContextSharing = value
      // The value is stored first, so listeners, which run synchronously on this thread, already
      // see it.
      StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
    }
}
