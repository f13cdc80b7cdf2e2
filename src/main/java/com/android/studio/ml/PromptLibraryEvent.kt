package com.android.studio.ml

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.studiobot.MimeType

/**
 * Because this is sealed, a when over these events can be exhaustive without an else branch.
 */
sealed interface PromptLibraryEvent {
  @StabilityInferred(parameters = 1)
  data class PromptLibraryInvoke(val language: MimeType?) : PromptLibraryEvent

  @StabilityInferred(parameters = 1)
  data class PromptLibraryUpdate(val totalPromptsInLibrary: Int) : PromptLibraryEvent
}
