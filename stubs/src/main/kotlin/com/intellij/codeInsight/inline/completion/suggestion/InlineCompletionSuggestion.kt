// Stand-in for the IntelliJ Platform's inline completion suggestions (host, not served): only the members this plug-in calls.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

interface InlineCompletionSuggestion {
  suspend fun getVariants(): List<InlineCompletionVariant>

  object Empty : InlineCompletionSuggestion {
    override suspend fun getVariants(): List<InlineCompletionVariant> = emptyList()
  }
}

/** One proposed completion: the elements to show, produced as a flow. */
class InlineCompletionVariant private constructor(val elements: Flow<InlineCompletionElement>) {
  companion object {
    fun build(buildElements: suspend FlowCollector<InlineCompletionElement>.() -> Unit): InlineCompletionVariant =
      InlineCompletionVariant(flow(buildElements))
  }
}
