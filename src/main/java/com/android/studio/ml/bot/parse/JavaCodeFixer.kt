/*
 * Adds missing qualifications and imports to Java code and reports library coordinates for the
 * classes it resolves that way. getQualificationsAndPackages runs one FullyQualifyAndImportVisitor
 * over every element, read-only. The visitor collects candidate fully qualified names for
 * unresolved simple type and expression references, the packages they imply, and the names already
 * imported. doFixes runs later on the EDT under a write lock with the chosen entries. It rewrites
 * names in place or adds import statements, then builds "artifact:version" strings from those
 * entries and from the added imports.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.bot.action.CodeInsertionUtils
import com.android.studio.ml.bot.action.JavaFormatter
import com.android.studio.ml.bot.parse.resolve.AndroidImportGuesser
import com.android.studio.ml.bot.parse.resolve.CombinedSimpleNameRegistry
import com.android.tools.idea.studiobot.MimeType
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaCodeFragment
import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiAnonymousClass
import com.intellij.psi.PsiCallExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiImportStatement
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiNewExpression
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.PsiReferenceList
import com.intellij.psi.PsiTypeElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import org.jetbrains.kotlin.psi.psiUtil.isExtensionDeclaration

class JavaCodeFixer : JvmCodeFixer(MimeType.JAVA) {
  /**
   * Picks the first candidate, or null when the list is empty, so ranking depends entirely on the
   * order that getImportsFor returned; element and packages are ignored.
   */
  override fun chooseBestQualification(
    element: SmartPsiElementPointer<*>,
    options: List<QualificationEntry>,
    packages: Set<String>,
  ): QualificationEntry? {
    // Just pick the first one.
    return options.firstOrNull()
  }

  @RequiresBackgroundThread
  @RequiresReadLock
  override fun getQualificationsAndPackages(
    project: Project,
    contextFile: PsiFile,
    elements: List<SmartPsiElementPointer<*>>,
  ): QualificationsAndPackages {
    // One visitor is shared by all elements, so its maps accumulate across them; pointers whose
    // element is gone are skipped.
    val visitor = FullyQualifyAndImportVisitor(project, contextFile)
    for (elementPointer in elements) {
      elementPointer.element?.accept(visitor)
    }

    return QualificationsAndPackages(
      visitor.qualifications,
      visitor.usedPackages,
      buildSet {
        // Turns the simple-name-to-package map back into qualified names, e.g. "Bar" to "com.foo"
        // gives "com.foo.Bar"; a later import with the same simple name replaces an earlier one in
        // that map.
        visitor.importedNames.forEach { (simpleName, pkg) -> add("$pkg.$simpleName") }
      },
    )
  }

  @RequiresEdt
  @RequiresWriteLock
  override fun doFixes(
    project: Project,
    contextFile: PsiFile,
    elements: List<PsiElement>,
    qualifications: Map<PsiElement, QualificationEntry>,
    addedImports: Set<String>,
  ): FixResult {
    // The cast and the importList!! below throw if the context is not a Java file with an import
    // list.
    val contextFile = contextFile as PsiJavaFile
    // Seeded from the file's current imports so that no import statement is added twice.
    val existingImports = mutableSetOf<String>().apply {
      for (stmt in contextFile.importList!!.importStatements) {
        stmt.qualifiedName?.let { add(it) }
      }
    }

    for (value in qualifications.values) {
      // Entries whose pointer no longer resolves are skipped entirely, including their import.
      val expression = value.reference.element ?: continue

      if (value.qualifyInPlace) {
        // Replace only the name part with the fully-qualified name, then reformat the range
        // covering the whole element.
        val document = contextFile.viewProvider.document

        // For a generic reference such as "Foo<Bar>", only the single identifier child "Foo" is
        // replaced, giving "com.x.Foo<Bar>" and keeping the type arguments; with zero or several
        // identifier children the whole element is replaced.
        val boundedReference =
          if (expression.text.contains("<")) {
            val children = PsiTreeUtil.getChildrenOfTypeAsList(expression, PsiIdentifier::class.java)
            children.singleOrNull() ?: expression
          } else {
            expression
          }

        // Range markers are created before the edit so their offsets follow the replacement; the
        // whole-element marker then covers the longer qualified text that gets reformatted.
        val entireElementBounds = document.createRangeMarker(expression.textRange)
        val boundedReferenceBounds = document.createRangeMarker(boundedReference.textRange)
        try {
          // PSI is committed before the raw document edit, and committed again afterwards with
          // indexing finished, so the formatter works on a tree that already contains the new
          // name.
          CodeInsertionUtils.commitAndUnblockDocument(contextFile)
          document.replaceString(
            boundedReferenceBounds.startOffset,
            boundedReferenceBounds.endOffset,
            value.importData.importedItemFqName,
          )

          CodeInsertionUtils.commitAndUnblockDocument(contextFile)
          CodeInsertionUtils.completeIndexing(contextFile)

          // Adjust the indent on the replaced area
          JavaFormatter.formatRange(
            FileRange(contextFile, entireElementBounds.textRange)
          )
        } finally {
          // Markers are disposed even when the replacement or formatting throws.
          boundedReferenceBounds.dispose()
          entireElementBounds.dispose()
        }
      }

      // existingImports is updated after each addition, so several entries with the same qualified
      // name produce a single import.
      if (value.addImport) {
        val fqName = value.importData.importedItemFqName
        if (!existingImports.contains(fqName)) {
          contextFile.importList!!.add(createJavaImportStatement(project, fqName))
          existingImports += fqName
        }
      }
    }

    // Only entries that have both an artifact and a version count; distinctBy keeps the first
    // entry per artifact, so with versions 1.0 then 2.0 of one artifact only "artifact:1.0" is
    // kept.
    val dependencies = mutableSetOf<String>().apply {
      qualifications.values
        .filter { it.importData.artifact != null && it.importData.version != null }
        .distinctBy { it.importData.artifact }
        .mapTo(this) { "${it.importData.artifact}:${it.importData.version}" }
    }

    // Each added import is split into simple name and package and looked up again in the registry;
    // only entries from that exact package with artifact and version are added, and the set merges
    // identical strings.
    for (import in addedImports) {
      val (simpleName, pkg) = splitByPackage(import)
      dependencies +=
        CombinedSimpleNameRegistry.lookup(simpleName)
          .filter {
            it.importedItemPackageName == pkg && it.artifact != null && it.version != null
          }
          .distinctBy { it.artifact }
          .map { "${it.artifact}:${it.version}" }
    }

    return FixResult(dependencies)
  }

  private class FullyQualifyAndImportVisitor(
    val project: Project,
    val context: PsiElement,
  ) : JavaRecursiveElementVisitor() {
    /**
     * Every candidate list is keyed by a smart pointer to its reference; visiting the same
     * reference again replaces the earlier list.
     */
    val qualifications =
      mutableMapOf<SmartPsiElementPointer<PsiElement>, List<QualificationEntry>>()
    val usedPackages = mutableSetOf<String>()
    /**
     * Maps each imported simple name to its package; the visit methods skip references whose text
     * is a key here.
     */
    val importedNames = mutableMapOf<String, String>()

    /**
     * By default the name is qualified in place without an import, and extension declarations are
     * excluded both from PSI suggestions and from index entries.
     */
    fun addQualifications(
      reference: PsiElement,
      simpleName: String,
      addImport: Boolean = false,
      qualifyInPlace: Boolean = true,
      elementFilter: (PsiElement) -> Boolean = { !it.isExtensionDeclaration() },
      indexFilter: (AndroidPluginServices.ImportData) -> Boolean = { !it.isExtension },
    ) {
      if (reference is PsiCallExpression) {
        return
      }

      // strict = true excludes the reference itself, so this is the nearest enclosing call whose
      // argument count candidates must accept; a call without an argument list counts as zero
      // arguments.
      val parentCall = PsiTreeUtil.getParentOfType(reference, PsiCallExpression::class.java, true)

      val filter =
        { suggestedElement: PsiElement ->
          suggestedElement.let { expr ->
            if (elementFilter(expr)) {
              val argumentsCompatible =
                if (parentCall != null) {
                  // If there's a parent call, the argument count has to match.
                  areArgumentsCompatible(parentCall.argumentList?.expressionCount ?: 0, expr)
                } else {
                  true
                }
              // Only apply annotation filtering if this is a reference within an annotation
              argumentsCompatible &&
                (if (reference.isJavaAnnotationReference()) expr.isAnnotationDeclaration() else true)
            } else {
              false
            }
          }
        }

      val smartPointer = CodeInsertionUtils.createSmartPointer(reference)
      qualifications[smartPointer] =
        AndroidImportGuesser(project, context)
          .getImportsFor(simpleName, JavaLanguage.INSTANCE, filter, indexFilter)
          .map {
            QualificationEntry(
              reference = smartPointer,
              importData = it.`import`,
              priority = it.priority,
              addImport = addImport,
              qualifyInPlace = qualifyInPlace,
            )
          }
      // A package is recorded only when exactly one candidate exists; with zero or several
      // candidates the package in use is unknown.
      qualifications[smartPointer]
        ?.singleOrNull()
        ?.let { usedPackages += it.importData.importedItemPackageName }
    }

    private fun processImportedName(name: String) {
      val (simpleName, pkg) = splitByPackage(name)
      usedPackages += pkg
      importedNames += simpleName to pkg
    }

    override fun visitCodeFragment(codeFragment: JavaCodeFragment) {
      // importsToString is split on commas, and empty pieces are dropped, so a fragment without
      // imports adds nothing.
      codeFragment.importsToString().split(',').filter { it.isNotEmpty() }.forEach { processImportedName(it) }
      super.visitCodeFragment(codeFragment)
    }

    override fun visitImportStatement(statement: PsiImportStatement) {
      statement.qualifiedName?.let { processImportedName(it) }
      super.visitImportStatement(statement)
    }

    override fun visitReferenceElement(reference: PsiJavaCodeReferenceElement) {
      if (reference.isQualified) {
        super.visitReferenceElement(reference)
        return
      }

      if (reference.text in importedNames) {
        super.visitReferenceElement(reference)
        return
      }

      // A reference nested in a larger reference but not acting as its qualifier is left for
      // normal traversal.
      if (reference.parent is PsiJavaCodeReferenceElement) {
        if ((reference.parent as PsiJavaCodeReferenceElement).qualifier != reference) {
          super.visitReferenceElement(reference)
          return
        }
      }

      // Climbs from the reference through enclosing reference elements to the outermost one, e.g.
      // from "Map" up to "Map.Entry".
      val topLevelReference =
        generateSequence(reference) { it.parent as? PsiJavaCodeReferenceElement }
          .last()

      val topLevelParent = topLevelReference.parent

      if (topLevelReference.resolve() != null) {
        super.visitReferenceElement(reference)
        return
      }

      // Only five contexts are handled: implements/extends lists, annotation names, type elements,
      // new expressions and anonymous class bases; anything else gives null and is skipped by the
      // check below.
      val relevantReference =
        when (topLevelParent) {
          is PsiReferenceList -> {
            topLevelReference // Use it, since it's not inside a more complex expression
          }
          is PsiAnnotation -> {
            topLevelParent.nameReferenceElement
          }
          is PsiTypeElement -> {
            topLevelParent.innermostComponentReferenceElement
          }
          is PsiNewExpression -> {
            topLevelParent.classReference
          }
          is PsiAnonymousClass -> {
            topLevelParent.baseClassReference
          }
          else -> null
        }

      if (relevantReference != topLevelReference) {
        super.visitReferenceElement(reference)
        return
      }

      if (!topLevelReference.text.matches(TYPE_REFERENCE_PATTERN)) {
        super.visitReferenceElement(reference)
        return
      }

      if (topLevelReference.tryResolve() != null) {
        super.visitReferenceElement(reference)
        return
      }

      // Type arguments are cut off, so "ArrayList<String>" is looked up as "ArrayList".
      val simpleName =
        if ("<" in reference.text) {
          reference.text.substringBefore("<")
        } else {
          reference.text
        }

      addQualifications(reference, simpleName.withoutWhitespace())

      // Traversal always continues, so references inside type arguments are also visited.
      super.visitReferenceElement(reference)
    }

    override fun visitReferenceExpression(expression: PsiReferenceExpression) {
      // Only unqualified expressions made of letters and digits are considered; text with
      // underscores, dots or whitespace falls through to plain traversal.
      if (expression.isQualified ||
          !expression.text.matches(Regex("[a-zA-Z0-9]+"))) {
        super.visitReferenceExpression(expression)
        return
      }

      val canonical = expression.referenceName

      if (expression.text in importedNames) {
        super.visitReferenceExpression(expression)
        return
      }

      if (expression.tryResolve() != null) {
        super.visitReferenceExpression(expression)
        return
      }

      // The nearest qualified reference expression among the parent and the grandparent.
      val grandparent =
        generateSequence(expression.parent) { it.parent }
          .take(2)
          .firstOrNull { it is PsiReferenceExpression && it.isQualified } as PsiReferenceExpression?

      if (grandparent != null) {
        // The qualifier is non-null here because the expression was selected for being qualified.
        val parentQualifier = grandparent.qualifier!!.text.withoutWhitespace()

        // When the name matches the qualified reference's canonical text and the qualifier is an
        // indexed package, only that package's index entries are allowed; elementFilter returning
        // false makes the combined filter reject every suggested element, and nothing is rewritten
        // or imported.
        if (canonical == grandparent.reference?.canonicalText &&
          CombinedSimpleNameRegistry.isPackageIndexed(parentQualifier)
        ) {
          // Only look up index entries from the qualifier's package.
          addQualifications(
            reference = expression,
            simpleName = expression.text.withoutWhitespace(),
            addImport = false,
            qualifyInPlace = false,
            elementFilter = { false },
            indexFilter = { it.importedItemPackageName == parentQualifier },
          )
          usedPackages += parentQualifier
        } else if ((expression.isQualified || expression != grandparent.qualifier) &&
          expression.parent as? PsiCallExpression != grandparent.qualifier
        ) {
          // A name that is neither the qualifier of that reference nor inside a call serving as
          // that qualifier gets no lookup.
          super.visitReferenceElement(expression)
          return
        } else {
          // Here the expression is, or sits in, the qualifier, e.g. "Foo" in "Foo.bar()", so a
          // normal lookup with the defaults is done.
          addQualifications(expression, expression.text.withoutWhitespace())
        }
      } else {
        addQualifications(expression, expression.text.withoutWhitespace())
      }

      // Every path that reaches this line, with or without a lookup, goes on to visit the
      // expression's children.
      super.visitReferenceElement(expression)
    }
  }
}
