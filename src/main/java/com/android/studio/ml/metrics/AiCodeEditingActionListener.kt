package com.android.studio.ml.metrics

/**
 * Holds the AI action that is about to edit code (e.g. a paste of a chat snippet) until the next code edit
 * takes it ([SmlCodeEditedMetricsService]).
 */
object AiCodeEditingActionListener {
  enum class CodeEditingAction {
    NONE,
    PASTE_FROM_AI_CHAT,
  }

  @Volatile private var action = CodeEditingAction.NONE

  @JvmStatic
  fun setCodeEditingAction(action: CodeEditingAction) {
    this.action = action
  }

  /** Returns the pending action and resets it, so that only one edit is attributed to it. */
  @JvmStatic
  fun takeCodeEditingAction(): CodeEditingAction = action.also { action = CodeEditingAction.NONE }
}
