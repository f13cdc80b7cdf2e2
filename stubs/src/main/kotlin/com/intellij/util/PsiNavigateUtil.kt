// Stand-in for the IntelliJ Platform's PsiNavigateUtil (host, not served): only the members this plug-in calls.
package com.intellij.util

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

object PsiNavigateUtil {
  /** Opens the element: through its own navigation when it has one, else at its offset in its file. */
  @JvmStatic
  fun navigate(element: PsiElement?) {
    if (element == null || !element.isValid) return
    if (element is Navigatable && element.canNavigate()) {
      element.navigate(true)
      return
    }
    val file = element.containingFile?.virtualFile ?: return
    OpenFileDescriptor(element.project, file, element.textOffset).navigate(true)
  }
}
