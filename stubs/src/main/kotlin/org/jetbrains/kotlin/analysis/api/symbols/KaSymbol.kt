// Stand-in for the Kotlin Analysis API symbols (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.analysis.api.symbols

import com.intellij.psi.PsiElement

/** A declaration found by the analysis; [psi] is its source element. */
abstract class KaSymbol(val psi: PsiElement?)

/** A class, interface or object (Kotlin or Java). */
class KaClassSymbol(psi: PsiElement) : KaSymbol(psi)
