/*
 * Collects the distinct test types that registered prompt builders report for a directory, under a
 * read action, logging each non-empty error and dropping NOT_TEST results.
 */
package com.android.studio.ml.bot.testgeneration

import com.intellij.openapi.application.runReadAction
import com.intellij.psi.PsiDirectory

import java.util.logging.Logger

internal fun getTestTypes(destinationDirectory: PsiDirectory): Set<TestTypeEnum> =
  runReadAction {
    TestScenarioPromptBuilder.allBuilders()
      .map {
        val (testType, errorMessage) = it.getTargetTestType(destinationDirectory)
        if (errorMessage.isNotEmpty()) {
          Logger.getLogger("TestScenarioGeneration").warning(errorMessage)
        }
        testType
      }
      .filter { it != TestTypeEnum.NOT_TEST }
      .toSet()
  }
