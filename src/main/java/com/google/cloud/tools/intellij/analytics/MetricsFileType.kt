package com.google.cloud.tools.intellij.analytics

/** Kinds of local metrics files written instead of sending metrics (tests). */
enum class MetricsFileType {
  LOCAL_TESTING,
  UI_TEST,
}

/** One metric written to a local metrics file: the event's category and action and its metadata. */
data class MetricWithMetadata(
  val category: String? = null,
  val action: String? = null,
  val metadata: Map<String, String>? = null,
)
