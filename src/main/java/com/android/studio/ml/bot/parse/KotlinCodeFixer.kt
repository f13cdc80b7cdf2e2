/*
 * Resolves names in Kotlin code that do not resolve in their file, using indexed Android library
 * entries, and applies the results. A tree visitor walks the given elements and records, for each
 * unresolved reference, a list of candidate qualifications, plus the packages the code already
 * uses and the imports it declares. chooseBestQualification reduces a candidate list to one entry
 * using those packages and a preference for androidx libraries. doFixes then rewrites references
 * in place or adds imports, adds Compose state-delegate imports, and returns the library
 * coordinates the applied entries need.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.bot.action.CodeInsertionUtils
import com.android.studio.ml.bot.action.KotlinFormatter
import com.android.studio.ml.bot.parse.resolve.AndroidImportGuesser
import com.android.studio.ml.bot.parse.resolve.CombinedSimpleNameRegistry
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.idea.base.psi.imports.addImport
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.KtSimpleNameExpression
import org.jetbrains.kotlin.psi.KtTreeVisitorVoid
import org.jetbrains.kotlin.psi.KtUserType
import org.jetbrains.kotlin.psi.KtValueArgumentName
import org.jetbrains.kotlin.psi.psiUtil.isExtensionDeclaration
import org.jetbrains.kotlin.resolve.ImportPath

/**
 * Kotlin variant of the JVM fixer, registered for the Kotlin MIME type.
 */
class KotlinCodeFixer : JvmCodeFixer(MimeType.KOTLIN) {
  override fun chooseBestQualification(
    element: SmartPsiElementPointer<*>,
    options: List<QualificationEntry>,
    packages: Set<String>,
  ): QualificationEntry? {
    // A lone candidate is taken without checking packages.
    if (options.size == 1) {
      return options.single()
    }
    // singleOrNull means two candidates from used packages cancel out, and the choice falls
    // through to the later preferences.
    val usedPackageChoice = options.singleOrNull { it.importData.importedItemPackageName in packages }
    if (usedPackageChoice != null) {
      return usedPackageChoice
    }
    // Once Compose packages are in use, a single Compose candidate wins; for example, options in
    // android.graphics and androidx.compose.ui.graphics pick the latter.
    if (packages.any { it.startsWith("androidx.compose") }) {
      val usedPackageChoice =
        options.singleOrNull { it.importData.importedItemPackageName.startsWith("androidx.compose") }
      if (usedPackageChoice != null) {
        return usedPackageChoice
      }
    }
    // If a Material 2 candidate exists, the single Material 3 candidate is preferred. For example,
    // options in androidx.compose.material and androidx.compose.material3, with no used packages,
    // return the material3 entry.
    if (options.any {
        it.importData.importedItemPackageName.startsWith("androidx.compose.material") &&
          !it.importData.importedItemPackageName.startsWith("androidx.compose.material3")
      }
    ) {
      val usedPackageChoice =
        options.singleOrNull {
          it.importData.importedItemPackageName.startsWith("androidx.compose.material3")
        }
      if (usedPackageChoice != null) {
        return usedPackageChoice
      }
    } else if (
      options.any {
        // Otherwise platform or com.google.android candidates yield to a single androidx
        // candidate. The androidx rule is not tried when a Material 2 candidate exists.
        it.importData.importedItemPackageName.startsWith("android.") ||
          it.importData.importedItemPackageName.startsWith("com.google.android.")
      }
    ) {
      val usedPackageChoice =
        options.singleOrNull { it.importData.importedItemPackageName.startsWith("androidx.") }
      if (usedPackageChoice != null) {
        return usedPackageChoice
      }
    }
    // No rule picked one candidate, so the reference is left without a chosen qualification.
    return null
  }

  @RequiresWriteLock
  @RequiresEdt
  override fun doFixes(
    project: Project,
    contextFile: PsiFile,
    elements: List<PsiElement>,
    qualifications: Map<PsiElement, QualificationEntry>,
    addedImports: Set<String>,
  ): CodeFixer.FixResult {
    // TODO: drop this excessive usage of as.
    contextFile as KtFile

    // Tracks imports present in the file and imports added here, so that no FqName is imported
    // twice.
    val fileImports = contextFile.importDirectives.mapNotNull { it.importedFqName }.toMutableList()
    // Compose delegate imports go in before any qualification is applied.
    val additionalImportsToAdd =
      getSpecialImports(elements).filter { !fileImports.contains(it) }.toList()
    for (import in additionalImportsToAdd) {
      contextFile.addImport(import)
      fileImports.add(import)
    }

    // Entries whose smart pointer no longer resolves to an element are skipped.
    for (qualificationInfo in qualifications.values) {
      val element = qualificationInfo.reference.element ?: continue
      if (qualificationInfo.qualifyInPlace) {
        val document = contextFile.viewProvider.document
        // The range marker follows the reference's span through the commit and the replacement, so
        // formatting covers the inserted fully qualified name and not stale offsets.
        val fqPointer = document.createRangeMarker(element.textRange)
        try {
          // The PSI and the document must be in sync before the document text is edited directly.
          CodeInsertionUtils.commitAndUnblockDocument(contextFile)
          document.replaceString(
            fqPointer.startOffset,
            fqPointer.endOffset,
            qualificationInfo.importData.importedItemFqName,
          )
          // A second commit and indexing pass let the new qualified text be resolved and
          // formatted.
          CodeInsertionUtils.commitAndUnblockDocument(contextFile)
          CodeInsertionUtils.completeIndexing(contextFile)
          KotlinFormatter.formatRange(FileRange(contextFile, fqPointer.textRange))
        } finally {
          // Disposed in finally so the marker is released even if formatting throws.
          fqPointer.dispose()
        }
      }
      // An entry can be qualified in place and imported as well; the flags are independent here.
      if (qualificationInfo.addImport) {
        val fqName = FqName(qualificationInfo.importData.importedItemFqName)
        if (!fileImports.contains(fqName)) {
          contextFile.addImport(fqName)
          fileImports.add(fqName)
        }
      }
    }

    // Only entries carrying both artifact and version produce an artifact:version coordinate, and
    // the set removes duplicates.
    val fromQualifications =
      qualifications.values
        .filter { it.importData.artifact != null && it.importData.version != null }
        .map { entry -> "${entry.importData.artifact}:${entry.importData.version}" }
        .toSet()

    // Imports added elsewhere are mapped back to coordinates by looking up their simple name and
    // keeping only index entries from the same package.
    val fromImports =
      addedImports
        .flatMap { importString ->
          val importPackageName = importString.packagePrefix()
          // For example, androidx.compose.runtime.getValue gives the simple name getValue when the
          // prefix is androidx.compose.runtime.
          val simpleName = importString.removePrefix("$importPackageName.")
          CombinedSimpleNameRegistry.lookup(simpleName)
            .filter { it.importedItemPackageName == importPackageName }
            .filter { it.artifact != null && it.version != null }
            .distinctBy { it.artifact }
            .map { importData -> "${importData.artifact}:${importData.version}" }
        }
        .toSet()

    // The result is the union of both coordinate sets.
    return CodeFixer.FixResult(fromQualifications + fromImports)
  }

  /**
   * Collects candidate lists keyed by smart pointer, and package and import data, as it walks one
   * or more element trees. State accumulates across every accept call made on the same instance.
   */
  private class FullyQualifyAndImportVisitor(val project: Project, val context: PsiElement) :
    KtTreeVisitorVoid() {
    /**
     * A later addQualifications call for the same reference replaces the earlier list.
     */
    val qualifications = mutableMapOf<SmartPsiElementPointer<KtReferenceExpression>, List<QualificationEntry>>()
    val usedPackages = mutableSetOf<String>()

    fun addQualifications(
      reference: KtReferenceExpression,
      simpleName: String,
      addImport: Boolean = true,
      qualifyInPlace: Boolean = true,
      elementFilter: (PsiElement) -> Boolean = { true },
      indexFilter: (AndroidPluginServices.ImportData) -> Boolean = { true }
    ) {
      // Calls themselves are not qualified; qualifying them in place does not produce
      // compilable code.
      if (reference is KtCallExpression) {
        return
      }
      // Strict lookup finds the call that encloses the reference, so its argument count can rule
      // out candidates with incompatible parameters.
      val parentCall = PsiTreeUtil.getParentOfType(reference, KtCallExpression::class.java, true)

      // Annotation references only match annotation declarations; any other reference accepts any
      // declaration that passes the caller's filter and the argument check.
      val elementFilterWithArgument: (PsiElement) -> Boolean = {
        elementFilter(it) &&
          (parentCall == null || areArgumentsCompatible(parentCall.valueArguments.size, it)) &&
          if (reference.isKotlinAnnotationReference()) it.isAnnotationDeclaration() else true
      }

      val pointer = CodeInsertionUtils.createSmartPointer(reference)
      qualifications[pointer] =
        AndroidImportGuesser(project, context)
          .getImportsFor(simpleName, KotlinLanguage.INSTANCE, elementFilterWithArgument, indexFilter)
          .map {
            // Extensions cannot be written as qualified names at a call site, so they are
            // imported. Other declarations are qualified in place, unless the caller turns either
            // flag off.
            QualificationEntry(
              pointer,
              it.import,
              it.priority,
              addImport = it.import.isExtension && addImport,
              qualifyInPlace = !it.import.isExtension && qualifyInPlace,
            )
          }
          .also {
            // Only an unambiguous match counts its package as used, which then steers
            // chooseBestQualification for other references.
            if (it.size == 1) {
              usedPackages += it.single().importData.importedItemPackageName
            }
          }
    }

    val importPaths = mutableSetOf<ImportPath>()

    override fun visitImportDirective(importDirective: KtImportDirective) {
      val importPath = importDirective.importPath ?: return
      importPaths += importPath
      // Import directives count as used packages before any later reference is checked against
      // importPaths.
      usedPackages += importPath.pathStr.packagePrefix()
    }

    override fun visitReferenceExpression(expression: KtReferenceExpression) {
      // Non-strict lookup also catches the argument name itself.
      if (PsiTreeUtil.getParentOfType(expression, KtValueArgumentName::class.java, false) != null) {
        // Do not process references from named parameters.
        super.visitReferenceExpression(expression)
        return
      }
      // This compares only the imported short name with the reference's canonical text.
      if (importPaths.any { it.importedName?.asString() == expression.mainReference.canonicalText }) {
        // If the reference is already imported, do not process it.
        super.visitReferenceExpression(expression)
        return
      }
      if (expression.mainReference.tryResolve() != null) {
        // If the reference is resolvable in the context of the file, do not process it.
        super.visitReferenceExpression(expression)
        return
      }

      // Look for a qualified expression among the nearest two ancestors.
      var parentExpression: KtQualifiedExpression? = null
      var current: PsiElement? = expression.parent
      // Two levels cover both Receiver.name, where the parent is the qualified expression, and
      // Receiver.name(), where the name sits under a call inside it.
      for (distance in 1..2) {
        if (current is KtQualifiedExpression) {
          parentExpression = current
          break
        }
        current = current?.parent
      }

      if (parentExpression != null) {
        // Whitespace is stripped so multi-line qualifiers still match index package names.
        val packageName = parentExpression.receiverExpression.text.withoutWhitespace()
        if (
          (expression == parentExpression.selectorExpression ||
            expression.parent is KtCallExpression &&
              expression.parent == parentExpression.selectorExpression) &&
            CombinedSimpleNameRegistry.isPackageIndexed(packageName)
        ) {
          // The name is already written with an indexed package, for example
          // androidx.compose.ui.Modifier, so neither an import nor in-place qualification is
          // applied. Candidates are limited to index entries from that package, and the element
          // filter rejects every PSI declaration.
          addQualifications(
            expression,
            expression.text.withoutWhitespace(),
            addImport = false,
            qualifyInPlace = false,
            elementFilter = { false },
            indexFilter = { it.importedItemPackageName == packageName },
          )
          usedPackages += packageName
        } else {
          // A lowercase name that is not the receiver is treated as an extension, which is
          // imported rather than qualified in place.
          if (expression is KtSimpleNameExpression) {
            val text = expression.text
            // For example, in list.fastForEach { } the name fastForEach is looked up among
            // extensions only.
            if (text.firstOrNull()?.isLowerCase() == true) {
              if (expression != parentExpression.receiverExpression) {
                addQualifications(
                  expression,
                  expression.text.withoutWhitespace(),
                  qualifyInPlace = false,
                  elementFilter = elementIsExtension,
                  indexFilter = { it.isExtension },
                )
                super.visitReferenceExpression(expression)
                return
              }
            }
          }
          if (
            expression is KtSimpleNameExpression && expression == parentExpression.receiverExpression
          ) {
            // An unresolved receiver such as Color in Color.Red is qualified like a bare name.
            addQualifications(expression, expression.text.withoutWhitespace())
          } else if (expression.parent as? KtCallExpression == parentExpression.receiverExpression) {
            addQualifications(expression, expression.text.withoutWhitespace())
          }
        }
      } else {
        // Strict lookup: the reference expression sits under a user type when it names a type.
        val typeReference = PsiTreeUtil.getParentOfType(expression, KtUserType::class.java, true)
        if (typeReference != null) {
          // An unqualified type uses its name, without type arguments, as the lookup name. A
          // qualified type with an indexed qualifier only records its package.
          if (typeReference.qualifier == null) {
            addQualifications(expression, expression.text.withoutWhitespace())
          } else {
            val qualifier = typeReference.qualifier!!
            if (
              qualifier.text != null &&
                CombinedSimpleNameRegistry.isPackageIndexed(qualifier.text.withoutWhitespace())
            ) {
              // The package prefix of the full type text is recorded without adding any
              // candidates.
              usedPackages += typeReference.text.withoutWhitespace().packagePrefix()
            }
          }
        } else {
          // An uppercase first letter is taken as a class or constructor name.
          val needsQualification = expression.text.withoutWhitespace().first().isUpperCase()
          if (needsQualification) {
            addQualifications(expression, expression.text.withoutWhitespace())
          }
          if (expression.parent as? KtCallExpression != null && !needsQualification) {
            // Lowercase calls: try non-extension functions first, then fall back to extensions.
            addQualifications(
              expression,
              expression.text.withoutWhitespace(),
              qualifyInPlace = true,
              elementFilter = elementIsNotExtension,
              indexFilter = { !it.isExtension },
            )
            // This relies on a pointer to the same expression acting as the same map key; the
            // fallback then replaces the empty list.
            if (
              qualifications[CodeInsertionUtils.createSmartPointer(expression)]?.isEmpty() == true
            ) {
              addQualifications(
                expression,
                expression.text.withoutWhitespace(),
                qualifyInPlace = false,
                elementFilter = elementIsExtension,
                indexFilter = { it.isExtension },
              )
            }
          }
        }
      }
      // Children are visited after this reference, so nested references are also checked.
      super.visitReferenceExpression(expression)
    }

    companion object {
      val elementIsExtension: (PsiElement) -> Boolean = { it.isExtensionDeclaration() }
      val elementIsNotExtension: (PsiElement) -> Boolean = { !it.isExtensionDeclaration() }
    }
  }

  /**
   * Matches val or var delegated to a remember block that mentions state, ignoring case, for
   * example val count by remember { mutableStateOf(0) }. The block can span lines because of
   * [\S\s]*.
   */
  private val requiresGetValueRegex =
    Regex(
      "va[rl]\\s*\\S*\\s*by\\s*\\S*remember\\s*\\{[\\S\\s]*state[\\S\\s]*}",
      setOf(RegexOption.IGNORE_CASE),
    )
  /**
   * Same pattern restricted to var, since only a mutable delegate needs setValue; var count by
   * remember { mutableStateOf(0) } matches both patterns.
   */
  private val requiresSetValueRegex =
    Regex(
      "var\\s*\\S*\\s*by\\s*\\S*remember\\s*\\{[\\S\\s]*state[\\S\\s]*}",
      setOf(RegexOption.IGNORE_CASE),
    )

  /**
   * Works on raw element text, so text that matches the pattern in comments or strings also adds
   * the imports.
   */
  private fun getSpecialImports(elements: List<PsiElement>): Set<FqName> {
    val specialImports = mutableSetOf<FqName>()
    for (element in elements) {
      val content = element.text
      if (requiresGetValueRegex.containsMatchIn(content)) {
        specialImports.add(FqName("androidx.compose.runtime.getValue"))
      }
      if (requiresSetValueRegex.containsMatchIn(content)) {
        specialImports.add(FqName("androidx.compose.runtime.setValue"))
      }
    }
    return specialImports
  }

  /**
   * One visitor is shared by all elements, so qualifications, packages and imports from every
   * element end up in one result.
   */
  override fun getQualificationsAndPackages(
    project: Project,
    contextFile: PsiFile,
    elements: List<SmartPsiElementPointer<*>>,
  ): QualificationsAndPackages {
    val visitor = FullyQualifyAndImportVisitor(project, contextFile)
    for (visitElement in elements) {
      // Pointers whose element is gone are skipped silently.
      visitElement.element?.accept(visitor)
    }
    return QualificationsAndPackages(
      visitor.qualifications,
      visitor.usedPackages,
      visitor.importPaths.map { it.fqName.asString() }.toSet(),
    )
  }
}
