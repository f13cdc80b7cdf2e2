/*
 * Forwards each code-edit report to the usage tracker as one code-report event carrying the added
 * and deleted character counts and the edit source.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.SmlCodeEditedListener
import com.android.studio.ml.SmlCodeReportEvent

/** Reports code edits (AI-written characters among all added ones) as code-report usage events. */
object AiPluginCodeEditedListener : SmlCodeEditedListener {
  /**
   * Returns the object itself, so Java callers reach the singleton through a static method.
   */
  @JvmStatic fun getInstance(): SmlCodeEditedListener = this

  override fun onCodeEdited(event: SmlCodeReportEvent.CodeEdited) {
    UsageTrackerService.getInstance().let { TrackingEvent(it, AiPluginTracking.LS_CODEREPORTBASIC) }
      .addMetadata(AiPluginTracking.METADATA_CODEREPORT_TOTAL_CHARS_ADDED, event.addedCharacterCount.toString())
      .addMetadata("total_chars_deleted", event.deletedCharacterCount.toString())
      .addMetadata("source", event.source.toString()).ping()
  }
}
