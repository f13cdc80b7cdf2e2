// Stand-in for the Kotlin IDE plug-in's module lookup (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement

/** The module whose content holds the element's file. */
val PsiElement.module: Module?
  get() = ModuleUtilCore.findModuleForPsiElement(this)
