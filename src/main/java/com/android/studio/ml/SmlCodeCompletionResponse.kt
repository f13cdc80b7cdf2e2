package com.android.studio.ml

/** The completions a [CompletionModel] offers, with back-end specific [metaData]. */
data class SmlCodeCompletionResponse(
  val suggestions: List<SmlCodeCompletionSample>,
  val metaData: Any? = null,
) {
  companion object {
    /** No suggestion. */
    @JvmField val EMPTY = SmlCodeCompletionResponse(emptyList(), null)
  }
}
