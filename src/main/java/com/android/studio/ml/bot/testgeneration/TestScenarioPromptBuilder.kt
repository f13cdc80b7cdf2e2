package com.android.studio.ml.bot.testgeneration

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory

import org.jetbrains.annotations.VisibleForTesting

/**
 * An interface to implement to generate or update test cases for language contexts.
 *
 * To add a prompt option to "Generate Test Scenario List", register an implementation of this
 * interface as a new Extension Point in the plugin.xml file under
 * "com.android.sml.testScenarioPromptBuilder". The input field of type TestScenarioPromptInput
 * contains all the information needed to build a prompt for the Gemini Language Model to produce
 * test scenarios as a list.
 */
interface TestScenarioPromptBuilder {
  /** Builds a prompt for the Gemini Language Model to generate test scenarios as a list. */
  fun testScenarioPrompt(promptInput: TestScenarioPromptInput) {}

  /**
   * Returns the target test type for the destination directory.
   *
   * @return The pair of the target test type and the error message if the target test type is not
   *   found.
   */
  fun getTargetTestType(destinationPsiDirectory: PsiDirectory): TestType =
    TestType(
      TestTypeEnum.NOT_TEST,
      "Did not find any test type or no TestScenarioPromptBuilder token is loaded.",
    )

  /**
   * The input data class for [testScenarioPrompt] method to generate a prompt for the Gemini
   * language model. This includes all (or most) of the information needed to build a prompt.
   *
   * @property promptBuilder The prompt builder used for constructing the prompt.
   * @property project The project of the file going under test case generation.
   * @property destinationDirectory The destination directory of the test files in Android Studio's
   *   project view.
   * @property selectedMethods Methods to target for test scenario generation.
   * @property mergeWithExistingTests Specifies whether to merge the generated test scenario with
   *   any existing test scenarios.
   * @property destinationClassName The name of the existing test file to merge with or the new test
   *   file name.
   * @property containingClass The target class whose methods' test scenarios are being generated.
   * @property language The language used for generating the code under test; e.g., Java and Kotlin.
   * @property errorLogger an error logger for troubleshoot the parsing errors.
   */
  data class TestScenarioPromptInput(
    val promptBuilder: PromptBuilder,
    val project: Project,
    val destinationDirectory: PsiDirectory,
    val selectedMethods: List<String>,
    val mergeWithExistingTests: Boolean,
    val destinationClassName: String,
    val containingClass: PsiClass,
    val language: MimeType,
    val errorLogger:
      (
        Project,
        raw: String,
        containsJson: Boolean,
        userFacingMessage: String,
        logMessage: String,
      ) -> Any,
  )

  companion object {
    // This string must match the extension point name declared in plugin.xml; builders registered
    // under it are what allBuilders returns.
    @VisibleForTesting
    val EP_NAME =
      ExtensionPointName.create<TestScenarioPromptBuilder>("com.android.sml.testScenarioPromptBuilder")

    // The extension list is fetched on every call rather than cached. A builder keeping the
    // default getTargetTestType reports NOT_TEST, so getTestTypes skips it and logs its default
    // message as a warning. With nothing registered the list is empty.
    fun allBuilders() = EP_NAME.extensionList
  }
}
