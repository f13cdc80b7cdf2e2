package com.android.studio.ml.designer.compose.utils

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod

/** A class a composable needs as a parameter, with the method (a visible constructor) that creates it. */
data class ComposableDependency(val psiClass: PsiClass, val instantiationMethod: PsiMethod)
