package com.google.tools.intellij.aiplugin.recitation

import com.google.api.services.cloudcode_pa.v1internal.model.Citation
import com.google.api.services.cloudcode_pa.v1internal.model.PromptCitation

/** Code the user accepted with the citations whose indices point into [suggestedCode]. */
data class AcceptedSuggestion(
  val suggestedCode: String,
  val citations: MutableList<Citation> = mutableListOf(),
  val promptCitations: MutableList<PromptCitation> = mutableListOf(),
)
