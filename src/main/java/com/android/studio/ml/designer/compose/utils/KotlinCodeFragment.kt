/*
 * Turns one fragment's text into a PSI element of the shape its type names, analyzed against the
 * given context element so that references can resolve.
 */
package com.android.studio.ml.designer.compose.utils

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtPsiFactory

data class KotlinCodeFragment(val type: KotlinCodeFragmentType, val text: String) {
  /**
   * Create a [PsiElement] from the text in [KotlinCodeFragment].
   */
  fun getPsi(context: PsiElement): PsiElement {
    val project = context.project
    val psiFactory = KtPsiFactory(project)
    return when (type) {
      KotlinCodeFragmentType.IMPORTS ->
        psiFactory.createAnalyzableFile("snippet.kt", text, context).importList!!
      // CLASS and DECLARATION take the same path, and the text must parse to exactly one top-level
      // declaration.
      KotlinCodeFragmentType.CLASS -> psiFactory.createAnalyzableDeclaration<KtDeclaration>(
        text,
        context
      )
      KotlinCodeFragmentType.DECLARATION ->
        psiFactory.createAnalyzableDeclaration<KtDeclaration>(text, context)
      KotlinCodeFragmentType.BLOCK ->
        psiFactory.createBlockCodeFragment(text, context).getContentElement()
      // Comment text is not analyzed, so the context element is not used here.
      KotlinCodeFragmentType.COMMENT -> psiFactory.createComment(text)
    }
  }
}
