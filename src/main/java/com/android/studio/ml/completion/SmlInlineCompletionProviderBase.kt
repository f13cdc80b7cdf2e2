/*
 * Gives completion providers a shared hook for explaining why a direct invocation produced
 * nothing; in this class the hook does nothing.
 */
package com.android.studio.ml.completion

import com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest

abstract class SmlInlineCompletionProviderBase : DebouncedInlineCompletionProvider() {
  protected suspend fun showNoResultForDirectInvocationPopup(
    request: InlineCompletionRequest,
    reasonSupplier: () -> String,
  ) {
    // No popup is shown.
  }
}
