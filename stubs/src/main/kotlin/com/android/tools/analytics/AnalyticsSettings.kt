// Stand-in for the Android tools analytics settings (host, not served): the user's consent to share usage statistics.
package com.android.tools.analytics

/** The IDE's usage-statistics consent; off until the user agrees (the launcher's `-Danalytics.optedIn=true`). */
object AnalyticsSettings {
  @JvmStatic var optedIn: Boolean = java.lang.Boolean.getBoolean("analytics.optedIn")
}
