/*
 * Adds to a user message how to construct each composable dependency: a heading, then for each
 * dependency its package (when known) and its instantiation method's name and parameter list,
 * attached to the virtual files of both the class and the method.
 */
package com.android.studio.ml.designer.compose.utils

import com.android.tools.idea.studiobot.prompts.PromptBuilder
import org.jetbrains.kotlin.idea.base.psi.kotlinFqName

fun PromptBuilder.UserMessageBuilder.promptComposableDependenciesContext(
  composableDependencies: Set<ComposableDependency>
) {
  // An empty set adds nothing, not even the heading.
  if (composableDependencies.isEmpty()) {
    return
  }
  text(
    "Use the following information to learn how to instantiate all the parameters:",
    emptyList()
  )

  val dependencyInformation = composableDependencies.map { dependency ->
    val className = dependency.psiClass.name
    // The parent of the fully qualified name; a null value leaves a blank line in place of the
    // package sentence.
    val packageName = dependency.psiClass.kotlinFqName?.parent()?.asString()
    """
${if (packageName != null) "$className is located in the package `$packageName`." else ""}
$className can be created with the method:
```
${dependency.instantiationMethod.name}${dependency.instantiationMethod.parameterList.text}
```
    """.trimIndent()
  }
  val filesUsed = composableDependencies.flatMap {
    listOf(
      it.psiClass.containingFile.virtualFile,
      it.instantiationMethod.containingFile.virtualFile
    )
  }.toSet()

  text(dependencyInformation.joinToString("\n\n"), filesUsed)
}
