/*
 * Mutable record of a prompt's hash and size and a latency, all zero by default.
 */
package com.android.studio.ml.geminiservice

data class GeminiModelMetricsMetadata(
  var promptHash: Int = 0,
  var promptSize: Int = 0,
  var latency: Long = 0
)
