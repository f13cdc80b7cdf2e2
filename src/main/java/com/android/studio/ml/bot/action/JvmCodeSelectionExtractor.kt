package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.action.CodeSelectionUtils.getCurrentElement
import com.android.studio.ml.bot.action.CodeSelectionUtils.getSelectedTextOrNull
import com.android.studio.ml.bot.action.CodeSelectionUtils.removeIndentFrom
import com.android.studio.ml.bot.parse.isValidJavaIdentifier
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.JavaTokenType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.xml.XmlTag
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtScriptInitializer

/**
 * Implementation of [CodeSelectionExtractor] with support for Kotlin and Java languages.
 */
internal class JvmCodeSelectionExtractor: CodeSelectionExtractor {

  override val languages = listOf(MimeType.KOTLIN, MimeType.JAVA)

  /**
   * Selected identifiers resolve to their declaration. Other selections lose header lines; the
   * later patterns are anchored at the start, so each header must be stripped before the next can
   * match.
   */
  override fun getApplicableCodeFrom(editor: Editor): String? {
    val selectedText = getSelectedTextOrNull(editor)

    // An empty or whitespace-only selection falls back to the enclosing declaration.
    if (selectedText == null || selectedText.isBlank()) {
      return extractSurroundingBlock(editor)
    }

    // if user selected an identifier, we want to get its definition
    if (selectedText.isValidJavaIdentifier()) {
      getCurrentElement(editor)?.apply {
        // Only the identifier token of a class or function declaration qualifies; selecting a
        // usage falls through to the header cleanup instead.
        if (text == selectedText && this is LeafPsiElement &&
            (elementType == KtTokens.IDENTIFIER || elementType == JavaTokenType.IDENTIFIER) &&
            parent.let { it is KtClassOrObject || it is KtFunction || it is PsiClass || it is PsiMethod }) {
          return parent.text.removeIndentFrom()
        }
      }
    }

    // otherwise, remove elements that might be unnecessarily long (e.g file annotations)
    return selectedText
        .replace(RE_FILE_ANNOTATION, "")
        .replace(RE_COPYRIGHT, "")
        .replace(RE_PACKAGE, "")
        .replace(RE_IMPORTS, "")
  }

  override fun extractSurroundingPsiElement(editor: Editor): PsiElement? {
    return getCurrentElement(editor)?.surroundingPsiElement()
  }

  private fun PsiElement.surroundingPsiElement(): PsiElement? {
    var surrounding: PsiElement? = this
    while (surrounding != null) {
      // Lambdas and constructors are skipped, so the enclosing function or class is returned
      // instead.
      when (surrounding) {
        is KtFunctionLiteral -> surrounding = surrounding.parent // ignore lambdas.
        is KtFunction -> if (surrounding is KtConstructor<*>) surrounding = surrounding.parent else break // ignore constructors.
        is KtClassOrObject, is PsiMember, is XmlTag, is KtScriptInitializer, is PsiFile -> break
        else -> surrounding = surrounding.parent // go to the next parent PsiElement.
      }
    }
    // Null when no ancestor matched.
    return surrounding
  }

  @NlsSafe
  private fun extractSurroundingBlock(editor: Editor): String? {
    return extractSurroundingPsiElement(editor)?.text?.removeIndentFrom()
  }
}

// Matches a file-level annotation line, e.g. @file:JvmName("Name")
internal val RE_FILE_ANNOTATION = Regex("""@file:\w+\("\w+"\)\n""")

// Matches a leading block comment such as a copyright header
internal val RE_COPYRIGHT = Regex("""^\s*/\*\n(\s\*[^/].*\n)*\s\*/\n*""")

// Matches a leading package declaration
internal val RE_PACKAGE = Regex("""^\s*package \w+(\.\w+)*;?\n*""")

// Matches a leading block of import statements
internal val RE_IMPORTS = Regex("""^\s*(import( static)? \w+(\.[\w*]+)+;?\n)+\n*""")
