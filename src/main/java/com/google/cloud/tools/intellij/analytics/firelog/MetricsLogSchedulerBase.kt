package com.google.cloud.tools.intellij.analytics.firelog

import com.google.cloud.tools.intellij.analytics.UsageTrackerBase
import com.intellij.openapi.Disposable
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * Schedules the upload of logged metrics through the tracker of [getUsageTrackerService]: every [UPLOAD_PERIOD_MS] from
 * its creation, and once more when it is disposed.
 */
abstract class MetricsLogSchedulerBase : Disposable {
  abstract fun getUsageTrackerService(): UsageTrackerBase

  private val timer = Timer("metrics-log-scheduler", true).apply {
    schedule(timerTask { getUsageTrackerService().sendLoggedEvents() }, UPLOAD_PERIOD_MS, UPLOAD_PERIOD_MS)
  }

  override fun dispose() {
    timer.cancel()
    getUsageTrackerService().sendLoggedEvents()
  }

  companion object {
    const val UPLOAD_PERIOD_MS = 10_000L
  }
}
