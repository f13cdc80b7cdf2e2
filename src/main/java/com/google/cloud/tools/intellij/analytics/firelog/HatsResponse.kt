/*
 * Rating and free-text answers are each keyed by their question number, and the type marks whether
 * the step's response is partial or full.
 */
package com.google.cloud.tools.intellij.analytics.firelog

/** The answers of one in-IDE survey step. */
data class HatsResponse(
  val ratingResponses: List<RatingResponse>?,
  val openTextResponses: List<OpenTextResponse>?,
  val type: HatsResponseType,
  val productName: String,
  val surveyInstanceId: String?,
) {
  data class RatingResponse(val questionNumber: Int, val rating: Int)

  data class OpenTextResponse(val questionNumber: Int, val text: String)

  enum class HatsResponseType {
    PARTIAL_RESPONSE,
    FULL_RESPONSE,
  }
}
