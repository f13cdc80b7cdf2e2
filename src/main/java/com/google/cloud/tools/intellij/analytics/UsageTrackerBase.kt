package com.google.cloud.tools.intellij.analytics

/** Base of a usage tracker: builds events that are logged on [PingsAnalytics.ping] and sent by [sendLoggedEvents]. */
abstract class UsageTrackerBase {
  interface PingsAnalytics {
    fun ping()
  }

  /** Sends the events logged since the last call; the metrics log scheduler calls it. */
  abstract fun sendLoggedEvents()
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
