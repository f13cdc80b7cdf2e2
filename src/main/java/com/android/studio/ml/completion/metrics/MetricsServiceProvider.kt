/*
 * Hands out one metrics service per editor, creating it on first request and storing it in the
 * editor's user data.
 */
package com.android.studio.ml.completion.metrics

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** Hands out one [SmlInlineCompletionMetricsService] per editor, kept with the editor. */
@Service
class MetricsServiceProvider {
  fun getMetricsService(editor: Editor): SmlInlineCompletionMetricsService =
    synchronized(editor) {
      editor.getUserData(METRICS_SERVICE)
        ?: SmlInlineCompletionMetricsServiceImpl(editor).also { editor.putUserData(METRICS_SERVICE, it) }
    }

  private companion object {
    val METRICS_SERVICE = Key.create<SmlInlineCompletionMetricsService>("sml.inline.completion.metrics")
  }
}
