package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiImportStatement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiReference
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtReferenceExpression

/**
 * Repairs code pasted or inserted from an answer: qualifies or imports the names it uses and
 * reports the library dependencies these need.
 */
interface CodeFixer {
  /** The dependencies ("group:artifact:version") the fixed code needs. */
  class FixResult(val dependencies: Set<String>)

  suspend fun fixUp(
    project: Project,
    file: SmartPsiElementPointer<PsiFile>,
    elements: List<SmartPsiElementPointer<PsiElement>>,
  ): FixResult

  companion object {
    private val fixers by lazy { listOf(KotlinCodeFixer(), JavaCodeFixer()) }

    fun getInstance(mimeType: MimeType): CodeFixer? = fixers.firstOrNull { it.mimeType == mimeType.base() }
  }
}

/** [CodeFixer.FixResult] under its short name, as the fixers use it. */
typealias FixResult = CodeFixer.FixResult

/** One way to make [reference] resolve: import or qualify it as [importData]. */
data class QualificationEntry(
  val reference: SmartPsiElementPointer<out PsiElement>,
  val importData: AndroidPluginServices.ImportData,
  val priority: ImportPriority,
  val addImport: Boolean,
  val qualifyInPlace: Boolean,
)

/** Where a guessed import comes from; earlier constants are preferred. */
enum class ImportPriority { PROJECT, REGISTRY, INDEX }

/** The candidate qualifications per unresolved reference, the packages the code already uses and its imports. */
class QualificationsAndPackages(
  val qualifications: Map<out SmartPsiElementPointer<*>, List<QualificationEntry>>,
  val usedPackages: Set<String>,
  val imports: Set<String>,
)

/** A text range of a file, to be formatted. */
data class FileRange(val file: PsiFile, val range: TextRange)

/**
 * The common flow of the Kotlin and Java fixers: under a read action collect the candidate
 * qualifications of every unresolved name and choose one each, then apply them in one write
 * command on the EDT.
 */
abstract class JvmCodeFixer(val mimeType: MimeType) : CodeFixer {
  abstract fun chooseBestQualification(
    element: SmartPsiElementPointer<*>,
    options: List<QualificationEntry>,
    packages: Set<String>,
  ): QualificationEntry?

  abstract fun getQualificationsAndPackages(
    project: Project,
    contextFile: PsiFile,
    elements: List<SmartPsiElementPointer<*>>,
  ): QualificationsAndPackages

  abstract fun doFixes(
    project: Project,
    contextFile: PsiFile,
    elements: List<PsiElement>,
    qualifications: Map<PsiElement, QualificationEntry>,
    addedImports: Set<String>,
  ): CodeFixer.FixResult

  override suspend fun fixUp(
    project: Project,
    file: SmartPsiElementPointer<PsiFile>,
    elements: List<SmartPsiElementPointer<PsiElement>>,
  ): CodeFixer.FixResult {
    val chosen = readAction {
      val contextFile = file.element ?: return@readAction null
      val found = getQualificationsAndPackages(project, contextFile, elements)
      val choices = found.qualifications.mapNotNull { (pointer, options) ->
        val element = pointer.element ?: return@mapNotNull null
        chooseBestQualification(pointer, options.sortedBy { it.priority }, found.usedPackages)?.let { element to it }
      }.toMap()
      Triple(contextFile, choices, found.imports)
    } ?: return CodeFixer.FixResult(emptySet())
    val (contextFile, choices, imports) = chosen
    return withContext(Dispatchers.EDT) {
      var result = CodeFixer.FixResult(emptySet())
      WriteCommandAction.runWriteCommandAction(project) {
        if (contextFile.isValid) {
          result = doFixes(project, contextFile, elements.mapNotNull { it.element }, choices, imports)
        }
      }
      result
    }
  }
}

/** "a.b.C" → ("C", "a.b"). */
fun splitByPackage(fqName: String): Pair<String, String> =
  fqName.substringAfterLast('.') to fqName.substringBeforeLast('.', "")

/** Everything before the last dot. */
fun String.packagePrefix(): String = substringBeforeLast('.', "")

fun String.withoutWhitespace(): String = filterNot { it.isWhitespace() }

/** Java and Kotlin type references: dotted names with optional type arguments and array brackets. */
val TYPE_REFERENCE_PATTERN =
  Regex("""[A-Za-z_$][\w$]*(\s*\.\s*[A-Za-z_$][\w$]*)*(\s*<.*>)?(\s*\[\s*])*""", RegexOption.DOT_MATCHES_ALL)

/** Resolves the reference, or null when it does not resolve or resolving fails. */
fun PsiReference.tryResolve(): PsiElement? =
  try {
    resolve()
  } catch (e: Exception) {
    if (e is ControlFlowException) throw e
    null
  }

/** Whether a call with [argumentCount] arguments can call [candidate] (a function, or a class's constructor). */
fun areArgumentsCompatible(argumentCount: Int, candidate: PsiElement): Boolean = when (candidate) {
  is PsiMethod -> candidate.isVarArgs && argumentCount >= candidate.parameterList.parametersCount - 1 ||
    argumentCount == candidate.parameterList.parametersCount
  is PsiClass -> candidate.constructors.isEmpty() && argumentCount == 0 ||
    candidate.constructors.any { areArgumentsCompatible(argumentCount, it) }
  is KtFunction -> candidate.valueParameters.let { params ->
    params.any { it.isVarArg } || argumentCount in params.count { !it.hasDefaultValue() }..params.size ||
      argumentCount == params.size + 1 && params.lastOrNull()?.typeReference?.text?.contains("->") == true
  }
  is KtClass -> candidate.primaryConstructor?.let { areArgumentsCompatible(argumentCount, it) } ?: (argumentCount == 0) ||
    candidate.secondaryConstructors.any { areArgumentsCompatible(argumentCount, it) }
  else -> true
}

fun PsiElement.isJavaAnnotationReference(): Boolean = parent is PsiAnnotation

fun KtReferenceExpression.isKotlinAnnotationReference(): Boolean =
  PsiTreeUtil.getParentOfType(this, KtAnnotationEntry::class.java)?.typeReference?.let {
    PsiTreeUtil.isAncestor(it, this, false)
  } == true

fun PsiElement.isAnnotationDeclaration(): Boolean =
  (this as? PsiClass)?.isAnnotationType == true || (this as? KtClass)?.isAnnotation() == true

fun createJavaImportStatement(project: Project, fqName: String): PsiImportStatement =
  (PsiFileFactory.getInstance(project).createFileFromText("Import.java", JavaLanguage.INSTANCE, "import $fqName;") as PsiJavaFile)
    .importList!!.importStatements.single()
