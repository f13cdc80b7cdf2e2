package com.android.tools.idea.studiobot

/** One piece of a model response. */
sealed class Content {
  /** Generated text with the [citations] of its sources and back-end specific [metadata]. */
  data class TextContent(
    val text: String,
    val citations: List<Citation> = emptyList(),
    val metadata: Map<String, Any?> = emptyMap(),
  ) : Content()

  /** The model asks the client to call the function [name] with [args]. */
  data class FunctionCall(val name: String, val args: Map<String, Any?>) : Content()
}
