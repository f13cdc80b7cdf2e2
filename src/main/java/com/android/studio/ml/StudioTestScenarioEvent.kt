package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** Test scenario generation metrics. */
sealed class StudioTestScenarioEvent {
  /** Where generated tests went. */
  enum class GenerationType {
    GENERATION_TYPE_UNDEFINED,
    NEW_FILE,
    EXISTING_FILE,
  }

  /** Scenarios were requested for a class in [targetFileLanguage], [contextLength] chars of code. */
  data class TestScenarioRequest(
    val contextLength: Int,
    val targetFileLanguage: MimeType?,
    val testFileLanguage: MimeType?,
  ) : StudioTestScenarioEvent()

  /** The user accepted [numAccept] and declined [numDecline] of the generated scenarios. */
  data class TestScenarioResult(
    val misformattedResponseCount: Int,
    val generationType: GenerationType,
    val numAccept: Int,
    val numDecline: Int,
  ) : StudioTestScenarioEvent()
}
