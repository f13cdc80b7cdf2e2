package com.google.tools.intellij.aiplugin.analytics

/**
 * score may be null; the size, line and index counts are always set.
 */
data class CompletionSuggestionMetricsMetadata(
    val score: Float?,
    val responseSize: Int, // Number of characters in suggested code
    val responseLines: Int, // Number of lines in suggested code
    val responseReceivedIndex: Int, // Index of suggested code, i.e. the number of suggestions that have already been received prior to this one
)
