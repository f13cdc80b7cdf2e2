package com.google.cloud.tools.intellij.analytics

/** Says where metrics go: the production service, a development one, or a local test file. */
abstract class MetricsEnvironmentProviderBase {
  enum class MetricsEnvironment {
    PROD,
    DEV,
    TEST,
  }

  abstract fun getMetricsEnvironment(): MetricsEnvironment

  fun hasTestMetricsEnvironmentOverride(): Boolean = getMetricsEnvironment() == MetricsEnvironment.TEST
}
