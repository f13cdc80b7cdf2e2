// Stand-in for the Kotlin IDE plug-in's import insertion (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.base.psi.imports

import com.intellij.psi.PsiWhiteSpace
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.resolve.ImportPath

/** Adds `import [fqName]` at the end of the file's import list (a no-op when it is already imported). */
fun KtFile.addImport(fqName: FqName) {
  if (importDirectives.any { !it.isAllUnder && it.importedFqName == fqName && it.aliasName == null }) return
  val factory = KtPsiFactory(project)
  val directive = factory.createImportDirective(ImportPath(fqName, false))
  val importList = importList ?: return
  val last = importList.imports.lastOrNull()
  if (last != null) {
    importList.addBefore(factory.createWhiteSpace("\n"), importList.addAfter(directive, last))
    return
  }
  val added = importList.add(directive)
  // An empty import list sits between the package directive and the first declaration without whitespace of its own.
  if ((packageDirective?.textLength ?: 0) > 0) importList.addBefore(factory.createWhiteSpace("\n\n"), added)
  if (importList.nextSibling != null && importList.nextSibling !is PsiWhiteSpace) importList.addAfter(factory.createWhiteSpace("\n\n"), added)
}
