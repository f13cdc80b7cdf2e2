package com.android.studio.ml

/** Code events that can be reported. */
sealed interface SmlCodeReportEvent {
  /**
   * Counts characters added and removed by one edit, and what produced that edit.
   */
  data class CodeEdited(
    val addedCharacterCount: Int,
    val deletedCharacterCount: Int,
    val source: Source,
  ) : SmlCodeReportEvent

  /** The source of code edits */
  enum class Source {
    UNKNOWN,
    TYPING,
    USER_PASTE,
    AI_CODE_COMPLETION,
    AI_CODE_GENERATION,
    IDE_ACTION,
    PASTE_FROM_CHAT,
  }
}
