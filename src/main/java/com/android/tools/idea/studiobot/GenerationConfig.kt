package com.android.tools.idea.studiobot

/**
 * Options for one generation request. Null values leave the choice to the back end.
 *
 * @param candidateCount how many alternative responses to generate.
 * @param maxOutputTokens the most tokens a response may have.
 * @param stopSequences generation stops before any of these.
 * @param temperature randomness of the sampling, 0 being the most predictable.
 */
data class GenerationConfig(
  val candidateCount: Int = 1,
  val maxOutputTokens: Int? = null,
  val stopSequences: List<String> = emptyList(),
  val temperature: Float? = null,
)
