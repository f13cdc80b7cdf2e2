// Stand-in for the Kotlin IDE plug-in's references (host, not served; the compiler gives its PSI none): a simple name
// resolves to a declaration of that name in its own file, else to a top-level declaration of the project's Kotlin and
// Java files in the file's package or imported by it, else it stays unresolved.
package org.jetbrains.kotlin.idea.references

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.ResolveResult
import com.intellij.psi.impl.source.resolve.ResolveCache
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KotlinReferenceProvidersService
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImplementationDetail
import org.jetbrains.kotlin.psi.KtImportAlias
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.KtSimpleNameExpression

class HostKotlinReferences : KotlinReferenceProvidersService() {
  override fun getReferences(psiElement: PsiElement): Array<PsiReference> = when (psiElement) {
    is KtSimpleNameExpression -> arrayOf(NameReference(psiElement))
    // Calls and other reference expressions: what they call is the reference of their name.
    is KtReferenceExpression -> arrayOf(NoTargetReference(psiElement))
    else -> PsiReference.EMPTY_ARRAY
  }

  @OptIn(KtImplementationDetail::class)
  private class NoTargetReference(expression: KtReferenceExpression) : KtSimpleReference<KtReferenceExpression>(expression) {
    override val resolvesByNames: Collection<Name> get() = emptyList()
    override val resolver = ResolveCache.PolyVariantResolver<KtReference> { _, _ -> ResolveResult.EMPTY_ARRAY }
  }

  @OptIn(KtImplementationDetail::class)
  private class NameReference(expression: KtSimpleNameExpression) : KtSimpleNameReference(expression) {
    override fun isReferenceToViaExtension(element: PsiElement) = false
    override fun getImportAlias(): KtImportAlias? = null
    override val resolvesByNames: Collection<Name> get() = listOf(expression.getReferencedNameAsName())
    override val resolver = ResolveCache.PolyVariantResolver<KtReference> { reference, _ ->
      val element = reference.element as KtSimpleNameExpression
      val target = resolve(element.project, element.containingKtFile, element.getReferencedName())
      if (target == null) ResolveResult.EMPTY_ARRAY else arrayOf(PsiElementResolveResult(target))
    }
  }

  companion object {
    /**
     * Unlike the Kotlin plug-in, this stub resolves by name alone: the file's first declaration of
     * that name wins, with no scopes, overloads or types. Failing that, it walks the project's
     * source tree again on every resolve, skipping dot folders and build.
     */
    private fun resolve(project: Project, file: KtFile, name: String): PsiElement? {
      PsiTreeUtil.findChildrenOfType(file, KtNamedDeclaration::class.java).firstOrNull { it.name == name }?.let { return it }
      val imported = file.importDirectives.mapNotNull { it.importedFqName?.takeIf { fq -> fq.shortName().asString() == name } }
      val packages = setOf(file.packageFqName.asString()) + imported.map { it.parent().asString() }
      val root = project.basePath?.let { file.virtualFile?.fileSystem?.findFileByPath(it) } ?: return null
      val sources = mutableListOf<VirtualFile>()
      VfsUtilCore.iterateChildrenRecursively(root, { !it.name.startsWith(".") && it.name != "build" }) {
        if (it.extension == "kt" || it.extension == "java") sources += it
        true
      }
      return sources.asSequence().mapNotNull { PsiManager.getInstance(project).findFile(it) as? PsiClassOwner }
        .filter { it.packageName in packages }
        .flatMap { owner -> if (owner is KtFile) owner.declarations.asSequence() else owner.classes.asSequence() }
        .firstOrNull { (it as? KtNamedDeclaration)?.name == name || (it as? PsiClass)?.name == name }
    }
  }
}
