/*
 * Prompt library events: an invocation with an optional language, or an update carrying the total
 * prompt count.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

sealed interface PromptLibraryEvent {
  data class PromptLibraryInvoke(val language: MimeType?) : PromptLibraryEvent

  data class PromptLibraryUpdate(val totalPromptsInLibrary: Int) : PromptLibraryEvent
}
