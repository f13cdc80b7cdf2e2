// Stand-in for the Kotlin analysis utilities' PsiClass.getClassId (host; the jar has the class but no Kotlin module
// metadata for it, so Kotlin callers can't see the function): only the member this plug-in calls.
package org.jetbrains.kotlin.analysis.utils

import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName

/** The class id (package + nested class path) of a named class; null for local and anonymous classes. */
fun PsiClass.getClassId(): ClassId? {
  val qualifiedName = qualifiedName ?: return null
  var relative = name ?: return null
  var outer = containingClass
  while (outer != null) {
    relative = "${outer.name ?: return null}.$relative"
    outer = outer.containingClass
  }
  val packageName = qualifiedName.removeSuffix(relative).removeSuffix(".")
  return ClassId(FqName(packageName), FqName(relative), false)
}
