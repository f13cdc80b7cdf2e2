// Stand-in for the IntelliJ Platform's PsiNavigateUtil (host, not served): only the members this plug-in calls.
package com.intellij.util

import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

object PsiNavigateUtil {
  /** Opens the element through its own navigation (the host's navigation service opens its file at its offset). */
  @JvmStatic
  fun navigate(element: PsiElement?) {
    if (element is Navigatable && element.isValid && element.canNavigate()) element.navigate(true)
  }
}
