// Stand-in for the IntelliJ Platform's ConfigurationContext (host, not served): the run setting made for an element, as the
// IDE's producers make it: a test file's class run as a test, else the `main` of the element's file (a Kotlin top-level one
// or a Java class's) run as an application.
package com.intellij.execution.actions

import com.intellij.execution.HostRunConfiguration
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiModifier
import com.intellij.testIntegration.TestFinderHelper
import org.jetbrains.kotlin.fileClasses.javaFileFacadeFqName
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

class ConfigurationContext(val psiLocation: PsiElement) {
  /** A setting of the project with the name the IDE gives it is reused; null when the element's file runs nothing. */
  val configuration: RunnerAndConfigurationSettings?
    get() {
      val file = psiLocation.containingFile ?: return null
      val test = TestFinderHelper.isTest(psiLocation)
      val mainClass: String = when (file) {
        is KtFile -> if (test) file.declarations.filterIsInstance<KtClass>().firstOrNull()?.fqName?.asString()
          else file.javaFileFacadeFqName.asString().takeIf { file.declarations.any { it is KtNamedFunction && it.name == "main" } }
        is PsiJavaFile -> file.classes.firstOrNull { test || it.findMethodsByName("main", false).any { m -> m.hasModifierProperty(PsiModifier.STATIC) } }?.qualifiedName
        else -> null
      } ?: return null
      val name = mainClass.substringAfterLast('.')
      RunManager.getInstance(psiLocation.project).allSettings.firstOrNull { it.name == name }?.let { return it }
      val classpath = "${ModuleUtilCore.findModuleForPsiElement(psiLocation)?.name ?: "."}/build/classes"
      return HostRunConfiguration(psiLocation.project, name, "java -classpath $classpath ${if (test) "org.junit.runner.JUnitCore " else ""}$mainClass")
    }
}
