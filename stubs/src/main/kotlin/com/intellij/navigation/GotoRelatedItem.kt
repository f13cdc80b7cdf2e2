// Stand-in for the IntelliJ Platform's GotoRelatedItem (host, not served): only the members this plug-in calls.
package com.intellij.navigation

import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

open class GotoRelatedItem(val element: PsiElement?) {
  open fun getCustomName(): String? = null
  open fun getCustomContainerName(): String? = null
  open fun navigate() { (element?.navigationElement as? Navigatable)?.navigate(true) }
}
