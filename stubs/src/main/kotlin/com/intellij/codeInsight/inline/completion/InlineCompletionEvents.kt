// Stand-in for the IntelliJ Platform's inline completion session events (host, not served): the per-editor handler
// that the host's inline completion reports to, and what it reports (shown, variant switched, changed, hidden).
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

/** What happened to the ghost text of one completion session. */
sealed class InlineCompletionEventType {
  /** [text] of variant [variantIndex] is on screen. */
  class Show(val variantIndex: Int, val text: String) : InlineCompletionEventType()
  class VariantSwitched(val toVariantIndex: Int) : InlineCompletionEventType()
  /** The user typed over the shown variant [variantIndex]; what is left is shown next. */
  class Change(val variantIndex: Int) : InlineCompletionEventType()
  /** The ghost text is gone: inserted ([isAccepted]) or dismissed. */
  class Hide(val isAccepted: Boolean) : InlineCompletionEventType()
}

fun interface InlineCompletionEventListener : EventListener {
  fun on(event: InlineCompletionEventType)
}

/** The inline completion of one editor: the host sends its session events through [fire]. */
class InlineCompletionHandler {
  private val listeners = CopyOnWriteArrayList<InlineCompletionEventListener>()

  fun addEventListener(listener: InlineCompletionEventListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun fire(event: InlineCompletionEventType) = listeners.forEach { it.on(event) }
}

object InlineCompletion {
  private val HANDLER = Key.create<InlineCompletionHandler>("inline.completion.handler")

  /** The handler of [editor], made on first use. */
  @JvmStatic fun getHandler(editor: Editor): InlineCompletionHandler = synchronized(editor) {
    editor.getUserData(HANDLER) ?: InlineCompletionHandler().also { editor.putUserData(HANDLER, it) }
  }
}
