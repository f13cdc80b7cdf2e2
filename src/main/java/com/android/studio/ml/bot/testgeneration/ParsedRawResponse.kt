package com.android.studio.ml.bot.testgeneration

/**
 * General data class for a parsed raw response.
 *
 * @param testScenariosMap list of generated test scenarios.
 * @param misformattedResponseCount the number of test scenarios that is not formatted properly.
 */
internal data class ParsedRawResponse(
  val testScenariosMap: List<TestScenarioEntry>,
  val misformattedResponseCount: Int,
)
