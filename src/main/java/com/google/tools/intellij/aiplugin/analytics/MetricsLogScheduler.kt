/*
 * Gives the shared log scheduler base this plugin's usage tracker service through the overridden
 * hook.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.google.cloud.tools.intellij.analytics.UsageTrackerBase
import com.google.cloud.tools.intellij.analytics.firelog.MetricsLogSchedulerBase

class MetricsLogScheduler : MetricsLogSchedulerBase() {
  override fun getUsageTrackerService(): UsageTrackerBase {
    return UsageTrackerService.instance
  }
}
