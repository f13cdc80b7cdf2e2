// Stand-in for the IntelliJ Platform's Kotlin PSI extensions (host, not served): only the ones this plug-in calls.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

fun PsiElement.isAncestor(element: PsiElement, strict: Boolean = false): Boolean = PsiTreeUtil.isAncestor(this, element, strict)
