package com.android.studio.ml.metrics

/** What the user did last in the editor before a code completion was asked for. */
enum class ActionType {
  UNKNOWN_ACTION,
  TYPING,
  DELETING,
  PASTING,
}
