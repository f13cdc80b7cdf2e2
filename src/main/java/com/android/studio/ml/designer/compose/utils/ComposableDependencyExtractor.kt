/*
 * Collects the classes that must be constructed to call a set of composable functions, following
 * constructor parameters transitively. For each function, required parameters written as plain
 * user types are resolved to classes declared in source files. Those classes seed a recursive
 * pass. The pass picks a visible constructor per class, then resolves that constructor's parameter
 * types and their type arguments to further source classes. Visibility is judged from the calling
 * function's package and module, and a growing ignore set keeps already-seen classes from being
 * expanded again.
 */
package com.android.studio.ml.designer.compose.utils

import com.android.tools.idea.editors.sourcecode.isSourceFileType
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiParameter
import com.intellij.psi.PsiType
import com.intellij.psi.impl.source.PsiClassReferenceType
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.utils.getClassId
import org.jetbrains.kotlin.asJava.elements.KtLightParameter
import org.jetbrains.kotlin.asJava.toLightClass
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtUserType

/**
 * Extract the composable dependencies from source files.
 *
 * @param composableFunctions The composable functions to extract the dependencies from.
 */
fun extractComposableDependenciesFromSourceFiles(composableFunctions: List<KtNamedFunction>): Set<ComposableDependency> {
  return composableFunctions.flatMap { composableFunction ->
    val requiredValueParameters =
      composableFunction.valueParameters
        .filter { isRequired(it) }
        .filter { isUserType(it) }
        .toSet()
    // Each parameter type is resolved after alias expansion to its declaring element; Kotlin
    // classes become light classes so both languages share the PsiClass path, and classes outside
    // source files are dropped.
    val resolvedPsiClasses =
      requiredValueParameters
        .mapNotNull { parameter ->
          when (val element = analyze (parameter) {
            val returnType = parameter.returnType
            val expandedSymbol = returnType.expandedSymbol
            expandedSymbol?.psi
          }) {
            is PsiClass -> element
            is KtClass -> element.toLightClass()
            else -> null
          }
        }
        .filter { isInSourceFile(it) }
        .toSet()
    // The calling function's package is the reference point for Java package-private visibility
    // throughout the whole recursion.
    val packageName = composableFunction.containingKtFile.packageFqName.asString()
    // The seed classes also form the initial ignore set, so the recursion never expands them a
    // second time.
    extractComposableDependenciesFromSourceFiles(
      psiClasses = resolvedPsiClasses,
      parentPackageName = packageName,
      module = composableFunction.module,
      psiClassesToIgnore = resolvedPsiClasses.toSet()
    )
  }.toSet()
}

private fun isRequired(parameter: KtParameter) = parameter.defaultValue == null

/**
 * A Kotlin default value on the light parameter's origin makes it optional; parameters with no
 * Kotlin origin, such as Java ones, are always treated as required.
 */
private fun isRequired(parameter: PsiParameter) = ((parameter as? KtLightParameter)?.kotlinOrigin)?.let { isRequired(it) } ?: true

/**
 * Nullable and function types are not KtUserType, so parameters of those types are skipped.
 */
private fun isUserType(parameter: KtParameter) = parameter.typeReference?.typeElement is KtUserType

private fun extractComposableDependenciesFromSourceFiles(
  psiClasses: Set<PsiClass>,
  parentPackageName: String,
  module: Module?,
  psiClassesToIgnore: Set<PsiClass>
): Set<ComposableDependency> {
  if (psiClasses.isEmpty()) return emptySet()
  val fqnsToIgnore = psiClassesToIgnore.mapNotNull { it.getClassId()?.asFqNameString() }.toSet()
  // Each class keeps the visible constructor with the fewest required parameters: between (a, b =
  // 1) and (a, b, c) the first wins with one. Ties go to the first constructor, and classes with
  // no visible constructor are dropped.
  val composableDependencies =
    psiClasses.asSequence()
      .mapNotNull { dependency ->
        dependency.visibleConstructors(parentPackageName, module)
          .minByOrNull { it.psiParameters().count { parameter -> isRequired(parameter) } }
          ?.let { constructor -> ComposableDependency(dependency, constructor) }
      }
      .toSet()

  // Each chosen constructor's parameter types and their direct type arguments are considered, so a
  // List<Repo> parameter yields both List and Repo; raw names are checked against the ignore set.
  val psiClassDependencies = composableDependencies.asSequence()
    .flatMap { it.instantiationMethod.psiParameters() }
    .flatMap { parameter -> listOf(parameter.type) + parameter.type.genericTypes()}
    .filter { !fqnsToIgnore.contains((it as? PsiClassType)?.rawType()?.canonicalText ?: it.canonicalText) }
    .mapNotNull { (it as? PsiClassReferenceType)?.resolve() }
    .filter { isInSourceFile(it) }
    .toSet()
  // Adding this pass's classes to the ignore set before recursing stops any class from being
  // expanded twice, and recursion ends once a pass finds nothing new.
  return composableDependencies + extractComposableDependenciesFromSourceFiles(
    psiClasses = psiClassDependencies,
    parentPackageName = parentPackageName,
    module = module,
    psiClassesToIgnore = psiClassesToIgnore + psiClassDependencies
  )
}

private fun PsiClass.visibleConstructors(parentPackageName: String, module: Module?) =
  constructors.filter { it.isVisible(parentPackageName, module) }

/**
 * With no access modifier, Kotlin constructors need the same module and Java ones the same
 * package; constructors in other languages are rejected.
 */
private fun PsiMethod.isVisible(parentPackageName: String, module: Module?): Boolean =
  when {
    modifierList.hasModifierProperty(PsiModifier.PUBLIC) -> true
    modifierList.hasModifierProperty(PsiModifier.PRIVATE) -> false
    modifierList.hasModifierProperty(PsiModifier.PROTECTED) -> false
    else ->
      when (language) {
        is JavaLanguage -> isPackageVisible(parentPackageName)
        is KotlinLanguage -> hasSameModuleAs(module)
        else -> false
      }
  }

private fun PsiMethod.isPackageVisible(packageName: String): Boolean {
  val thisPackageName = (containingFile as? PsiJavaFile)?.packageName ?: ""
  // Package-private constructors are visible from the same package only, not from subpackages.
  return thisPackageName == packageName
}

/**
 * Modules are compared by equality, so two null modules count as the same.
 */
private fun PsiMethod.hasSameModuleAs(module: Module?) = this.module == module

private fun PsiMethod.psiParameters() = parameterList.parameters.filterIsInstance<PsiParameter>()

/**
 * Only the first level of type arguments is returned: Map<K, List<V>> gives K and List<V>, not V.
 */
private fun PsiType.genericTypes() = (this as? PsiClassReferenceType)?.parameters?.toList() ?: emptyList()

private fun isInSourceFile(element: PsiElement): Boolean = element.containingFile.virtualFile.isSourceFileType()
