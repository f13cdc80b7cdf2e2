// Stand-in for the IntelliJ Platform's update settings (host, not served): only the members this plug-in calls.
package com.intellij.openapi.updateSettings.impl

import com.intellij.openapi.application.ApplicationManager

enum class ChannelStatus { EAP, MILESTONE, BETA, RELEASE }

/** Which update channel the host follows (system property `idea.update.channel`, else RELEASE). */
open class UpdateSettings {
  open var selectedChannelStatus: ChannelStatus =
    System.getProperty("idea.update.channel")?.let { name -> ChannelStatus.entries.firstOrNull { it.name.equals(name, true) } }
      ?: ChannelStatus.RELEASE

  companion object {
    private val fallback by lazy { UpdateSettings() }

    @JvmStatic
    fun getInstance(): UpdateSettings = ApplicationManager.getApplication()?.getService(UpdateSettings::class.java) ?: fallback
  }
}
