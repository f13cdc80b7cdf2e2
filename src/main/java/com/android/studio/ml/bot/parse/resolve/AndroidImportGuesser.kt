/*
 * Builds the ranked list of imports that could make one simple name resolve: top-level
 * declarations found in the project's source files become PROJECT guesses, and entries from the
 * combined registry become REGISTRY or INDEX guesses. The caller's two filters narrow each source
 * before merging.
 */
package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.AndroidPluginServices.ImportData
import com.android.studio.ml.bot.parse.ImportPriority
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedDeclaration

/**
 * Guesses the imports that make a simple name resolve near [context]: declarations of the project
 * first (see [ProjectSearcherUtils]), then the name registries.
 */
class AndroidImportGuesser(private val project: Project, private val context: PsiElement) {
  data class Guess(val import: ImportData, val priority: ImportPriority)

  fun getImportsFor(
    simpleName: String,
    language: Language,
    elementFilter: (PsiElement) -> Boolean,
    indexFilter: (ImportData) -> Boolean,
  ): List<Guess> {
    /**
     * Null when the context file is not a class owner, so that no project declaration is skipped
     * for its package.
     */
    val ownPackage = (context.containingFile as? PsiClassOwner)?.packageName
    val fromProject = ProjectSearcherUtils.findDeclarations(project, simpleName)
      .filter(elementFilter)
      .mapNotNull { declaration ->
        val fqName = when (declaration) {
          is PsiClass -> declaration.qualifiedName
          is KtNamedDeclaration -> declaration.fqName?.asString()
          else -> null
        } ?: return@mapNotNull null
        // Kotlin files give their package through packageFqName, and other class owners through
        // packageName; anything else counts as the empty package.
        val pkg = (declaration.containingFile as? KtFile)?.packageFqName?.asString()
          ?: (declaration.containingFile as? PsiClassOwner)?.packageName.orEmpty()
        // A declaration in the context's own package resolves without an import, so it is dropped.
        // The guess carries no artifact.
        if (pkg == ownPackage) null else Guess(ImportData(fqName, pkg, null), ImportPriority.PROJECT)
      }
    val fromRegistry = CombinedSimpleNameRegistry.lookup(simpleName).filter(indexFilter).map {
      // Registry entries with no artifact rank as REGISTRY, and those naming an artifact rank as
      // INDEX.
      Guess(it, if (it.artifact == null) ImportPriority.REGISTRY else ImportPriority.INDEX)
    }
    /**
     * distinctBy keeps the first entry per fully qualified name, so a project declaration hides a
     * registry entry with the same name. The stable sort then keeps the source order within each
     * priority.
     */
    return (fromProject + fromRegistry).distinctBy { it.import.importedItemFqName }.sortedBy { it.priority }
  }
}
