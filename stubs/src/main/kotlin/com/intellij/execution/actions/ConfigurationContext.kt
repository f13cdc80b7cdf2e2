// Stand-in for the IntelliJ Platform's ConfigurationContext (host, not served): the run setting made for an element.
package com.intellij.execution.actions

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.psi.PsiElement

class ConfigurationContext(val psiLocation: PsiElement) {
  /** No configuration producers are registered here, so only a setting named after the element's file qualifies. */
  val configuration: RunnerAndConfigurationSettings?
    get() {
      val name = psiLocation.containingFile?.virtualFile?.nameWithoutExtension ?: return null
      return RunManager.getInstance(psiLocation.project).allSettings.firstOrNull { it.name == name }
    }
}
