package com.android.tools.idea.studiobot

/** The kinds of [Model] that [StudioBot.model] hands out. */
enum class ModelType {
  /** The active model provider's chat model. */
  CHAT,
  /** An experimental model with a long context window. */
  EXPERIMENTAL_LONG_CONTEXT,
  /** An experimental fast model. */
  EXPERIMENTAL_FLASH,
}
