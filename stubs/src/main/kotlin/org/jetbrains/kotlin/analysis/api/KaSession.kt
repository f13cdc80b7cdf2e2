// Stand-in for the Kotlin Analysis API session (host, not served): a plain resolver of declared types by name,
// looking in the same file (classes, type aliases), then its imports and package through JavaPsiFacade.
package org.jetbrains.kotlin.analysis.api

import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtTypeAlias
import org.jetbrains.kotlin.psi.KtTypeElement
import org.jetbrains.kotlin.psi.KtUserType

class KaSession(val useSiteElement: KtElement) {
  /** The declared type of a function, property or parameter (unresolved when it is not written). */
  val KtCallableDeclaration.returnType: KaType
    get() = KaType(typeReference?.typeElement)

  /** The class the type stands for, with type aliases of the same file expanded; null when it can't be found. */
  val KaType.expandedSymbol: KaClassSymbol?
    get() = resolve(typeElement, 0)?.let(::KaClassSymbol)

  private fun resolve(typeElement: KtTypeElement?, depth: Int): PsiElement? {
    val type = (if (typeElement is KtNullableType) typeElement.innerType else typeElement) as? KtUserType ?: return null
    val name = type.referencedName ?: return null
    val file = type.containingKtFile
    if (type.qualifier != null) return findClass(file, type.text.substringBefore('<'))
    PsiTreeUtil.findChildrenOfType(file, KtClassOrObject::class.java).firstOrNull { it.name == name }?.let { return it }
    val alias = PsiTreeUtil.findChildrenOfType(file, KtTypeAlias::class.java).firstOrNull { it.name == name }
    if (alias != null) return if (depth < 8) resolve(alias.getTypeReference()?.typeElement, depth + 1) else null
    file.importDirectives.firstOrNull { it.importedName?.asString() == name }?.importedFqName?.let {
      return findClass(file, it.asString())
    }
    val packageName = file.packageFqName.asString()
    return findClass(file, if (packageName.isEmpty()) name else "$packageName.$name")
  }

  private fun findClass(file: KtFile, fqName: String): PsiElement? =
    runCatching { JavaPsiFacade.getInstance(file.project).findClass(fqName, GlobalSearchScope.allScope(file.project)) }
      .getOrNull()
}
