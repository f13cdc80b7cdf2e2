/*
 * Keeps the user's usage-tracking opt-in, a random installation ID and the last plugin version as
 * application-level PropertiesComponent values. Opting out sends a wipeout ping and then replaces
 * the installation ID with a fresh UUID, so later events carry a new ID. Tracking counts as
 * enabled only outside unit-test mode and only when the user has not opted out; a preference that
 * was never recorded reads as opted in.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.google.cloud.tools.intellij.analytics.IUsageTrackingManagement
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import java.util.UUID

@Service
class UsageTrackingManagementService : IUsageTrackingManagement {
  override fun setTrackingPreference(optIn: Boolean) {
    val properties = PropertiesComponent.getInstance()
    // With a default of true, PropertiesComponent removes the entry when the value equals that
    // default, so opting in leaves no stored value.
    properties.setValue(USAGE_TRACKER_KEY, optIn, true) // default = true
    if (!optIn) {
      wipeoutAndCycleInstallationId()
    }
  }

  override fun hasUserOptedIn(): Boolean = PropertiesComponent.getInstance().getBoolean(USAGE_TRACKER_KEY, true)

  /**
   * True only when a value is stored; because opting in unsets the entry, this stays false after
   * an opt-in.
   */
  override fun hasUserRecordedTrackingPreference(): Boolean =
    PropertiesComponent.getInstance().getValue(USAGE_TRACKER_KEY) != null

  override fun isUsageTrackingAvailable(): Boolean = !application.isUnitTestMode

  override fun isTrackingEnabled(): Boolean = isUsageTrackingAvailable() && hasUserOptedIn()

  override fun initializeInstallationIdIfNull() {
    val properties = PropertiesComponent.getInstance()
    if (null == properties.getValue(INSTALLATION_ID_KEY)) {
      resetInstallationId() // generate and save a new installation ID
    }
  }

  /**
   * The wipeout ping is sent while the current ID is still stored, and only then is a new one
   * generated.
   */
  override fun wipeoutAndCycleInstallationId() {
    // send the wipeout ping
    UsageTrackerService.getInstance().sendInstallIdWipeoutPing()
    // Create a new installation ID for the future.
    resetInstallationId() // reset the installation ID
  }

  /**
   * Creates and stores an ID on first use, so callers never receive null.
   */
  override fun getInstallationId(): String {
    val properties = PropertiesComponent.getInstance()
    return properties.getValue(INSTALLATION_ID_KEY) ?: resetInstallationId()
  }

  override fun setPluginVersion() {
    PropertiesComponent.getInstance().setValue(PLUGIN_VERSION_KEY, PluginInfoUtil.pluginVersion)
  }

  override fun getLastInstalledPluginVersion(): String? {
    return PropertiesComponent.getInstance().getValue(PLUGIN_VERSION_KEY)
  }

  /**
   * Writes a new random UUID under the installation key and returns it for immediate use.
   */
  private fun resetInstallationId(): String {
    val installationId = UUID.randomUUID().toString()
    val properties = PropertiesComponent.getInstance()
    properties.setValue(INSTALLATION_ID_KEY, installationId)
    return installationId
  }

  companion object {
    private const val INSTALLATION_ID_KEY = "GEMINI_INTELLIJ_INSTALLATION_ID"
    private const val USAGE_TRACKER_KEY = "AIPLUGIN_USAGE_TRACKER_OPT_IN"
    private const val PLUGIN_VERSION_KEY = "AIPLUGIN_VERSION"

    /**
     * Throws instead of returning null when the service is not registered. The message includes
     * the class loader.
     */
    val instance: UsageTrackingManagementService
      get() = service()
  }
}
