// Stand-in for the Kotlin IDE plug-in's PSI name helpers (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.base.psi

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiPackage
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtNamedDeclaration

/** The fully qualified name of a Kotlin or Java declaration or package, or null for anything else (locals too). */
val PsiElement.kotlinFqName: FqName?
  get() = when (this) {
    is KtNamedDeclaration -> fqName
    is PsiPackage -> FqName(qualifiedName)
    is PsiClass -> qualifiedName?.let(::FqName)
    is PsiMember -> name?.let { name -> containingClass?.qualifiedName?.let { FqName("$it.$name") } }
    else -> null
  }
