package com.google.cloud.tools.intellij.analytics.firelog

import com.google.cloud.tools.intellij.analytics.UsageTrackerBase

/** Schedules the upload of logged metrics through the tracker of [getUsageTrackerService]. */
abstract class MetricsLogSchedulerBase {
  abstract fun getUsageTrackerService(): UsageTrackerBase
}
