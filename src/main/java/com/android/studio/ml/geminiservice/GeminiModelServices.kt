/*
 * Declares the project service for model-backed rename suggestions. Its helpers map a language to
 * a mime type, check whether a string is a legal Java or Kotlin name, and choose which PSI
 * elements count as naming scopes. Each suspend call returns its result paired with metrics
 * metadata, or null.
 */
package com.android.studio.ml.geminiservice

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiLambdaExpression
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiNamedElement
import javax.lang.model.SourceVersion
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.psiUtil.isIdentifier

interface GeminiModelServices {
  companion object {
    /**
     * Looks up the project-level service, so each project gets its own instance.
     */
    fun getInstance(project: Project): GeminiModelServices = project.service<GeminiModelServices>()

    /**
     * A heuristics only to check if a list of characters is a valid Kotlin identifier and not a keyword as well.
     */
    fun isKotlinName(name: String): Boolean {
      return name.isIdentifier() && !isKotlinKeyword(name)
    }

    /**
     * Treats "yield", any text made only of underscores, and the text of every hard or soft
     * keyword token as a keyword; for example "_" and "__" are rejected.
     */
    private fun isKotlinKeyword(text: String): Boolean =
      text == "yield" || text.all { char -> char == '_' } || (KtTokens.KEYWORDS.types + KtTokens.SOFT_KEYWORDS.types).any { it.toString() == text }

    fun mimeType(language: Language): MimeType? = when {
      language == KotlinLanguage.INSTANCE -> MimeType.KOTLIN
      language == JavaLanguage.INSTANCE -> MimeType.JAVA
      else -> null
    }

    /**
     * Only the branch for the receiver's language applies, so any other mime type rejects every
     * name; SourceVersion.isName also rejects Java keywords.
     */
    fun MimeType.isValidName(id: String) =
      (isJava && SourceVersion.isName(id)) || (isKotlin && isKotlinName(id))

    /**
     * Per language, marks the elements that open a naming scope: file, class or object, function
     * and lambda.
     */
    private val SCOPE_SELECTORS = mapOf<MimeType, (PsiElement) -> Boolean>(
      MimeType.KOTLIN to { it is KtFile || it is KtClassOrObject || it is KtFunctionLiteral || it is KtFunction },
      MimeType.JAVA to { it is PsiJavaFile || it is PsiClass || it is PsiMethod || it is PsiLambdaExpression }
    )

    /**
     * A mime type with no entry gets a selector that matches nothing.
     */
    fun scopeSelector(mimeType: MimeType): (PsiElement) -> Boolean = SCOPE_SELECTORS[mimeType] ?: { false }
  }

  /**
   * Returns suggested new names keyed by element, together with metrics for the request, or null.
   */
  suspend fun rethinkVariableNames(virtualFile: VirtualFile, selectionModel: SelectionModel): Pair<Map<PsiNamedElement, String>, GeminiModelMetricsMetadata>?

  suspend fun renameWithStudioBot(
    containingFile: PsiFile,
    mimeType: MimeType,
    codeContext: String,
    targetName: String,
    exclusions: Collection<String>
  ): Pair<Set<String>, GeminiModelMetricsMetadata>?

  /**
   * Suggests names for the code block given by [prefix] and [suffix] using code completion.
   */
  suspend fun renameWithCodeCompletion(mimeType: MimeType, prefix: String, suffix: String): Pair<Set<String>, GeminiModelMetricsMetadata>?
}
