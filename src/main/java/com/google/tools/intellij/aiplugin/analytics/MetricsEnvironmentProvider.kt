/*
 * Supplies the metrics environment to the shared base provider. It starts from a value chosen by
 * an environment variable, and the setter can replace it at run time; the IDE holds one
 * application-level instance, reached through the companion.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.google.cloud.tools.intellij.analytics.MetricsEnvironmentProviderBase
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
class MetricsEnvironmentProvider : MetricsEnvironmentProviderBase() {
  /**
   * The default is computed once, when the service is built, so later changes to the variable are
   * not seen.
   */
  private var currentMetricsEnvironment : MetricsEnvironment = defaultMetricsEnvironment

  fun setMetricsEnvironment(metricsEnvironment : MetricsEnvironment) {
    currentMetricsEnvironment = metricsEnvironment
  }

  override fun getMetricsEnvironment(): MetricsEnvironment {
    return currentMetricsEnvironment
  }

  private val defaultMetricsEnvironment : MetricsEnvironment
    get() {
      // Upper-casing makes the match ignore case, so "dev" gives DEV; an unset variable or any
      // other value gives PROD.
      val cloudcodeMetricsMode = System.getenv(METRICS_TEST_ENV_VAR)?.uppercase()
      return if (cloudcodeMetricsMode == "TEST") {
        MetricsEnvironment.TEST
      } else if (cloudcodeMetricsMode == "DEV") {
        MetricsEnvironment.DEV
      } else {
        MetricsEnvironment.PROD
      }
    }

  companion object {
    private const val METRICS_TEST_ENV_VAR = "CLOUDCODE_METRICS_MODE"

    val instance : MetricsEnvironmentProvider
      get() = service()
  }
}
