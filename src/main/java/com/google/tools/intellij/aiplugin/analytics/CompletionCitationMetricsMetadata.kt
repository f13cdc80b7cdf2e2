/*
 * Pairs a completion's citation count with its prompt citation count.
 */
package com.google.tools.intellij.aiplugin.analytics

data class CompletionCitationMetricsMetadata(
  val citationCount: Int,
  val promptCitationCount: Int
)
