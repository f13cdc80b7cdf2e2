@file:JvmName("BaseScenarioPromptBuilderKt")

package com.android.studio.ml.bot.testgeneration

// Instructions for prompt writer
internal val TEST_SCENARIO_GENERATION_PROMPT =
  """
  |
  |  Prompt: You are the BEST software engineer in the world with years of experience writing unit tests and instrumented tests. Your output should be similar to the following:
  |
  |
  """.trimMargin()
/**
 * This few-shot example sets the response format: a JSON array with test_scenario_summary and
 * test_scenario_full keys, and nothing outside the fenced block. Changing the keys here changes
 * what the model is asked to return.
 */
internal val PROMPT_ENDING =
  """
  |Example:
  |
  |Prompt:
  |class foo() {
  |  fun addOneFun(a: Int): Int {
  |    return a++
  |  }
  |
  |  fun minusOneFun(a: Int): Int {
  |    return a--
  |  }
  |}
  |
  |Response:
  |```
  |[
  |  {
  |    "test_scenario_summary": "addOneFun addition check",
  |    "test_scenario_full": "// Check if the output value is 1 more than input value."
  |  },
  |  {
  |    "test_scenario_summary": "addOneFun int max over flow detection",
  |    "test_scenario_full": "// Test if the function catches integer overflow error when input is INT_MAX."
  |  },
  |  {
  |    "test_scenario_summary": "minusOneFun subtraction check",
  |    "test_scenario_full": "// Check if the output value is 1 less than input value"
  |  },
  |  {
  |    "test_scenario_summary": "minusOneFun int min over flow detection",
  |    "test_scenario_full": "// Test if the function catches integer overflow error when input is INT_MIN. Rest \t// of this example is just to demonstrate what to do when response is too lone"
  |  },
  |]
  |```
  |
  |Note that the summary before each full description must NOT duplicate. Please do NOT generate any content before or after the Response JSON block.
  |If content in test_scenario_full is too long for a single line, please use "\t//" to separate the content.
""".trimMargin()

// Instructions for merging with existing tests
internal val MERGE_WITH_EXISTING_PREFIX =
  """
  |Following is the existing test file for the input class. Please DO NOT generate any test scenarios that are covered in the following test code.
  """
    .trimMargin()

/**
 * This is a lambda, called as TEST_SCENARIO_PREFIX(markdownName, methods). For example, "kotlin"
 * with ["a", "b"] yields `... methods " a, b " given the following kotlin code`, and trimIndent
 * drops the trailing blank line.
 */
internal val TEST_SCENARIO_PREFIX = { language: String, selectedMethods: List<String> ->
  """Please identify ALL the test scenarios and edge cases you would test in for methods " ${selectedMethods.joinToString(", ")} " given the following $language code
    """
    .trimIndent()
}
