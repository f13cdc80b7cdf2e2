package com.google.tools.intellij.aiplugin.util.rag

import com.intellij.openapi.components.Service

@Service
class RagStatusState {
  /**
   * Both accessors lock this instance, so every thread reads the latest stored status.
   */
  @get:Synchronized
  @set:Synchronized
  var ragStatus: String? = null
    // A null value never clears the last known status.
    set(value) {
      if (value != null) {
        field = value
      }
    }
}
