// Stand-in for the IntelliJ Platform's PsiNavigateUtil (host, not served): only the members this plug-in calls.
package com.intellij.util

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

object PsiNavigateUtil {
  /**
   * Opens the element at its offset in its file (what PSI elements' own navigation does through the IDE's navigation
   * service, which the core lacks), else through its own navigation.
   */
  @JvmStatic
  fun navigate(element: PsiElement?) {
    if (element == null || !element.isValid) return
    val file = element.containingFile?.virtualFile
    if (file != null) OpenFileDescriptor(element.project, file, element.textOffset).navigate(true)
    else if (element is Navigatable && element.canNavigate()) element.navigate(true)
  }
}
