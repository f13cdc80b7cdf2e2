package com.google.tools.intellij.aiplugin.analytics

import com.google.cloud.tools.intellij.analytics.IdeSessionTrackingBase
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service

/**
 * A service for tracking the number of times the IDE has been started.
 */
@Service
class AiPluginIdeSessionTracking : IdeSessionTrackingBase() {
  override val ideSessionPropertyName
    get() = IDE_SESSION_PROPERTY_NAME
  override val propertiesComponent
    get() = PropertiesComponent.getInstance()

  /**
   * Each new instance advances and persists the stored session index.
   */
  init {
    updateThenPersist()
  }

  companion object {
    /**
     * Key of the persisted index; a different key starts counting from whatever that key holds.
     */
    private const val IDE_SESSION_PROPERTY_NAME = "com.google.tools.ij.aiplugin.ide_session_index"
  }
}
