/*
 * Gives Kotlin support to the documentation inserter interface. Only Kotlin is accepted, and
 * targets are limited to named functions, classes and objects, and top-level or member properties.
 * Existing KDoc is read from the declaration, and new KDoc either replaces it or is placed ahead
 * of the declaration's first child.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.action.transform.ElementDocumentationInserter
import com.android.tools.idea.studiobot.MimeType
import com.intellij.psi.PsiDocCommentBase
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.idea.kdoc.KDocElementFactory
import org.jetbrains.kotlin.idea.util.isAnonymousFunction
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtProperty

class KotlinElementDocumentationInserter : ElementDocumentationInserter {
    override fun supportsLanguage(language: MimeType) = language == MimeType.KOTLIN

    /**
     * Lambdas, constructors, anonymous functions and local properties are all rejected.
     */
    override fun isDocumentationTarget(element: PsiElement): Boolean =
        when (element) {
            is KtFunctionLiteral, is KtConstructor<*> -> false
            is KtFunction -> !element.isAnonymousFunction
            is KtClassOrObject -> true
            is KtProperty -> element.isTopLevel || element.isMember
            else -> false
        }

    override fun getDocComment(element: PsiElement): PsiDocCommentBase? {
        return (element as? KtDeclaration)?.docComment
    }

    override fun insertOrReplaceDocumentation(element: PsiElement, docstring: String) {
        // Anything other than a Kotlin declaration throws instead of being skipped.
        if (element !is KtDeclaration) throw UnsupportedOperationException("Can't add docstring to $element!")

        val commentElement = element.docComment
        val elementFactory = KDocElementFactory(element.project)
        // The docstring is parsed as KDoc text into a new PSI element before any tree change is
        // made.
        val kDocElement = elementFactory.createKDocFromText(docstring)
        if (commentElement != null) {
            commentElement.replace(kDocElement)
        }
        else {
            // Adding before the first child places the new KDoc inside the declaration, ahead of
            // its annotations, modifiers and keyword.
            element.addBefore(kDocElement, element.firstChild)
        }
    }
}
