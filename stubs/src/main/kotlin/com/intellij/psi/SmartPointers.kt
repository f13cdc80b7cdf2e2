// Stand-in for the IntelliJ Platform's Kotlin smart-pointer extension (host, not served).
package com.intellij.psi

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> =
  SmartPointerManager.getInstance(project).createSmartPsiElementPointer(this)
