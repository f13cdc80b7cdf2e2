/*
 * Fills a prompt builder with a request for test scenarios: a fixed system instruction, then one
 * user message. That message holds, in order, a request naming the selected methods, the source of
 * the containing class, optionally the existing test file, and an example of the JSON reply
 * expected. Every error is reported through the input's logger and ends the user message where it
 * stands, so the parts after that point are left out. The string constants below supply the prompt
 * text.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.getPsiFile
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName

/**
 * A basic implementation of [TestScenarioPromptBuilder] that handles general prompt generation for
 * both instrumented and unit tests. This is for generic language support
 */
internal class BaseScenarioPromptBuilder : TestScenarioPromptBuilder {
  /**
   * Takes every value from promptInput and writes only into its promptBuilder, so it returns
   * nothing and the caller reads the result from that builder.
   */
  override fun testScenarioPrompt(promptInput: TestScenarioPromptBuilder.TestScenarioPromptInput) {
    val promptBuilder = promptInput.promptBuilder
    val project = promptInput.project
    val destinationDirectory = promptInput.destinationDirectory
    val selectedMethods = promptInput.selectedMethods
    val mergeWithExistingTests = promptInput.mergeWithExistingTests
    val destinationClassName = promptInput.destinationClassName
    val containingClass = promptInput.containingClass
    val language = promptInput.language
    val logError = promptInput.errorLogger
    // The same title is passed to every error logged below.
    val errorTitle = SmlBundle.message("sml.studiobot.testGeneration.notification.title")

    promptBuilder.systemMessage {
      text(TEST_SCENARIO_GENERATION_PROMPT, emptyList())
    }

    promptBuilder.userMessage {
      val markdownLanguage = markdownLanguageName(language)
      // With no markdown name the method returns before any text is added, so the user message
      // gets no content from this method.
      if (markdownLanguage == null) {
        logError(
          project,
          "$language does not have a valid markdown language name",
          true,
          errorTitle,
          ""
        )
        return@userMessage
      }

      // prompt start
      text(TEST_SCENARIO_PREFIX(markdownLanguage, selectedMethods), emptyList())

      // input code
      code(containingClass.text, MimeType.fromLanguage(containingClass.language), listOf(containingClass.containingFile.virtualFile))

      // merging existing tests
      if (mergeWithExistingTests) {
        // This prefix is added before the test file is looked up, so a failed lookup leaves it in
        // the message with no code after it.
        text(MERGE_WITH_EXISTING_PREFIX, emptyList())
        try {
          // The directory's child named after the class, whatever its extension, is the test file.
          // If none matches, first throws, and the catch below handles it.
          val testFile =
            destinationDirectory.virtualFile.children.first { it.nameWithoutExtension == destinationClassName }
          // A file that exists but yields no PSI is logged separately from a failed lookup, and it
          // also stops the message.
          val psiTestFile = getPsiFile(testFile, project)
          if (psiTestFile == null) {
            logError(project, "Failed to process PSI for class " + testFile.name, true, errorTitle, "")
            return@userMessage
          }
          // Unlike the class source, the test code is given no MIME type, but the file itself is
          // still attached.
          code(psiTestFile.text, null, listOf(testFile))
        } catch (ex: Exception) {
          // This catches any exception, including the one from first when no child matches; with
          // no exception message, an empty detail is logged.
          logError(project, "Error reading from " + destinationClassName, true, errorTitle, ex.message ?: "")
          return@userMessage
        }
      }

      // prompt ending
      text(PROMPT_ENDING, emptyList())
    }
  }
}

// Instructions for prompt writer
internal val TEST_SCENARIO_GENERATION_PROMPT =
  """
  |
  |  Prompt: You are the BEST software engineer in the world with years of experience writing unit tests and instrumented tests. Your output should be similar to the following:
  |
  |
  """.trimMargin()
/**
 * The example and format rules are added last, so they appear only when no earlier step has
 * returned.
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
 * This is a function rather than a string: given the markdown language name and the method names,
 * it joins the names with ", " inside the quoted span. For ["a", "b"] and "kotlin", the span reads
 * " a, b " followed by "given the following kotlin code".
 */
internal val TEST_SCENARIO_PREFIX = { language: String, selectedMethods: List<String> ->
  """Please identify ALL the test scenarios and edge cases you would test in for methods " ${selectedMethods.joinToString(", ")} " given the following $language code
    """
    .trimIndent()
}
