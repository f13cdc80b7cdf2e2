package com.android.studio.ml.completion

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

internal interface SmlInlineCompletionEventListenerService {
  companion object {
    /**
     * Looks up the implementation registered in the service container.
     */
    fun getInstance(): SmlInlineCompletionEventListenerService {
      return service()
    }
  }

  /**
   * Registers a listener for [editor] if one is not registered yet.
   */
  fun ensureRegistered(editor: Editor)
}
