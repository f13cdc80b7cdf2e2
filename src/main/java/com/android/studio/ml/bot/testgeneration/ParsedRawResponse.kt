package com.android.studio.ml.bot.testgeneration

/**
 * General data class for a parsed raw response.
 *
 * @param testScenarios list of generated test scenarios.
 * @param misformattedResponseCount the number of test scenarios that is not formatted properly.
 */
internal data class ParsedRawResponse(
  val testScenarios: List<TestScenarioEntry>,
  val misformattedResponseCount: Int,
)
