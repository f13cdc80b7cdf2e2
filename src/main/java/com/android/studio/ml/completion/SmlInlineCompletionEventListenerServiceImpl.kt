/*
 * Hooks an editor's inline completion events into its metrics, at most once per editor.
 * ensureRegistered sets a user-data flag under the editor's lock. It then adds a listener that
 * stamps each Show, VariantSwitched, Change and Hide event with the current time and forwards it
 * to the editor's metrics service. EditorEx editors also get the shared focus listener.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEventListener
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import kotlinx.datetime.Clock

/**
 * Attaches to each editor, once, a listener that turns the inline completion session events into
 * calls of the editor's [SmlInlineCompletionMetricsService], and the [EditorFocusChangeListener]
 * that refreshes the completion widgets.
 */
internal class SmlInlineCompletionEventListenerServiceImpl : SmlInlineCompletionEventListenerService, Disposable {
  private val registered = Key.create<Boolean>("sml.inline.completion.listener.registered")

  override fun ensureRegistered(editor: Editor) {
    // The check and the set happen under the editor's lock, so two concurrent calls cannot both
    // register listeners.
    synchronized(editor) {
      if (editor.getUserData(registered) == true) return
      editor.putUserData(registered, true)
    }
    val metrics = SmlInlineCompletionMetricsService.getInstance(editor)
    val listener = InlineCompletionEventListener { event ->
      val now = Clock.System.now()
      when (event) {
        is InlineCompletionEventType.Show -> metrics.recordElementDisplayed(event.variantIndex, event.text, now)
        is InlineCompletionEventType.VariantSwitched -> metrics.recordVariantSwitched(event.toVariantIndex, now)
        is InlineCompletionEventType.Change -> metrics.recordSuggestionChanged(event.variantIndex, now)
        is InlineCompletionEventType.Hide -> metrics.recordCompletionHidden(now, event.isAccepted)
      }
    }
    // For EditorImpl the listener is dropped along with the editor's own disposable; other editors
    // use this service as the parent.
    InlineCompletion.getHandler(editor).addEventListener(listener, (editor as? EditorImpl)?.disposable ?: this)
    (editor as? EditorEx)?.addFocusListener(EditorFocusChangeListener.getInstance())
  }

  override fun dispose() {}
}
