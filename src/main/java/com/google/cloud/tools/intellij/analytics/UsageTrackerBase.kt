package com.google.cloud.tools.intellij.analytics

/** Base of a usage tracker: builds events that are sent on [PingsAnalytics.ping]. */
abstract class UsageTrackerBase {
  interface PingsAnalytics {
    fun ping()
  }
}

/** Sends one usage event. */
interface SendsEvents {
  fun sendEvent(
    category: String,
    action: String,
    email: String?,
    projectId: String?,
    metadata: Map<String, String>,
    traceId: String?,
  )
}

/** The user's consent to usage tracking and the installation id sent with events. */
interface IUsageTrackingManagement {
  fun setTrackingPreference(optIn: Boolean)
  fun hasUserOptedIn(): Boolean
  fun hasUserRecordedTrackingPreference(): Boolean
  fun isUsageTrackingAvailable(): Boolean
  fun isTrackingEnabled(): Boolean
  fun initializeInstallationIdIfNull()
  fun wipeoutAndCycleInstallationId()
  fun getInstallationId(): String
  fun setPluginVersion()
  fun getLastInstalledPluginVersion(): String?
}
