package com.android.studio.ml

import java.util.EventListener

/** Listens to [SmlCodeCompletionEvent]s. */
interface SmlCodeCompletionEventListener : EventListener {
  /** Handles any event; a [SmlCodeCompletionEvent.CompletionDisplayed] goes to [onCompletionDisplayed]. */
  fun handleEvent(event: SmlCodeCompletionEvent) {
    if (event is SmlCodeCompletionEvent.CompletionDisplayed) onCompletionDisplayed(event)
  }

  fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed)
}

/** A [SmlCodeCompletionEventListener] that ignores every event it does not override. */
interface SmlCodeCompletionEventListenerAdapter : SmlCodeCompletionEventListener {
  override fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {}
}
