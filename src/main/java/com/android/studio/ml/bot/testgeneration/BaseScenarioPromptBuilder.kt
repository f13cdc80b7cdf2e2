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
    val errorTitle = SmlBundle.message("sml.studiobot.testGeneration.notification.title")

    promptBuilder.systemMessage {
      text(TEST_SCENARIO_GENERATION_PROMPT, emptyList())
    }

    promptBuilder.userMessage {
      val markdownCodeExamples = markdownLanguageName(language)
      // A language with no markdown name gets no user message text or code. The error is logged,
      // and the return only leaves this builder block.
      if (markdownCodeExamples == null) {
        logError(
          project,
          "${language.toString()} does not have a valid markdown language name",
          true,
          errorTitle,
          ""
        )
        return@userMessage
      }

      // prompt start
      text(TEST_SCENARIO_PREFIX(markdownCodeExamples, selectedMethods), emptyList())

      // input code
      code(containingClass.text, MimeType.fromLanguage(containingClass.language), listOf(containingClass.containingFile.virtualFile))

      // merging existing tests
      if (mergeWithExistingTests) {
        text(MERGE_WITH_EXISTING_PREFIX, emptyList())
        try {
          // The directory's child named after the class, whatever its extension, is the test file.
          // If none matches, first throws, and the catch below handles it.
          val testFile =
            destinationDirectory.virtualFile.children.first { it.nameWithoutExtension == destinationClassName }
          val psiTestFile = getPsiFile(testFile, project)
          if (psiTestFile == null) {
            logError(project, "Failed to process PSI for class " + testFile.name, true, errorTitle, "")
            // The merge prefix has already been added. Returning here leaves it without test code
            // or the prompt ending.
            return@userMessage
          }
          // The MIME type is null because the test file's language is not derived here.
          code(psiTestFile.text, null, listOf(testFile))
        } catch (ex: Exception) {
          logError(project, "Error reading from " + destinationClassName, true, errorTitle, ex.message ?: "")
          return@userMessage
        }
      }

      // prompt ending
      text(PROMPT_ENDING, emptyList())
    }
  }
}
