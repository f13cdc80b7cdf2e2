package com.google.tools.intellij.aiplugin.hats

import com.google.cloud.tools.intellij.hats.BasePartialHatsStepPanel
import com.google.tools.intellij.aiplugin.oauth.AiPluginLoginService

/** Base HaTS step panel, checking whether a signed-in user is logged in. */
abstract class AiPluginBasePartialHatsStepPanel(step: Int? = null) : BasePartialHatsStepPanel(step) {
  /**
   * A step counts as logged in when the plugin login service reports a signed-in user.
   */
  override fun isLoggedIn(): Boolean {
    return AiPluginLoginService.getInstance().isLoggedIn()
  }
}
