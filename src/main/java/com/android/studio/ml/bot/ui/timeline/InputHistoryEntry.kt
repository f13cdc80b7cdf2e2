/*
 * Turns a stored query history record into an immutable query-and-timestamp entry.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.configuration.QueryHistoryEntry

/**
 * A user input history entry
 */
data class InputHistoryEntry(
  val query: String,
  val timestamp: Long
) {
  companion object {
    fun from(rawEntry: QueryHistoryEntry): InputHistoryEntry {
      // Invalid records, or valid ones still missing query or timestamp, throw
      // IllegalArgumentException instead of producing an entry.
      require(rawEntry.isValid) {
        "Only valid entries can be converted"
      }
      return InputHistoryEntry(
        query = requireNotNull(rawEntry.query) { "The input query must not be null" },
        timestamp = requireNotNull(rawEntry.timestamp) { "The input timestamp must not be null" }
      )
    }
  }
}
