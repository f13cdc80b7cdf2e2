// Stand-in for the Android tools usage tracker (host, not served): keeps the usage events logged while the user consents
// to usage statistics, in memory and one per line in `<system>/usage-statistics/events.txt`.
package com.android.tools.analytics

import com.google.protobuf.TextFormat
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.util.concurrent.CopyOnWriteArrayList

object UsageTracker {
  private val logged = CopyOnWriteArrayList<AndroidStudioEvent>()

  /** The events kept so far, oldest first. */
  @JvmStatic val events: List<AndroidStudioEvent> get() = logged.toList()

  /** Keeps [studioEvent] when [AnalyticsSettings.optedIn]. */
  @JvmStatic
  fun log(studioEvent: AndroidStudioEvent.Builder) {
    if (!AnalyticsSettings.optedIn) return
    val event = studioEvent.build()
    logged += event
    val file = Path.of(PathManager.getSystemPath(), "usage-statistics", "events.txt")
    synchronized(this) {
      Files.createDirectories(file.parent)
      Files.writeString(file, TextFormat.printer().emittingSingleLine(true).printToString(event) + "\n", CREATE, APPEND)
    }
  }
}
