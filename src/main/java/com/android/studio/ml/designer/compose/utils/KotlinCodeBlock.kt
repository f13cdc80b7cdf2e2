/*
 * Holds generated Kotlin code as its full text plus its fragments, and builds a single analyzable
 * declaration from text resolved against a context element.
 */
package com.android.studio.ml.designer.compose.utils

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtPsiFactory

data class KotlinCodeBlock(
  val text: String,
  val fragments: List<KotlinCodeFragment>
)

/**
 * Creates a [KtDeclaration] for [text].
 *
 * Assumes [text] creates exactly one declaration.
 */
internal fun <TDeclaration : KtDeclaration> KtPsiFactory.createAnalyzableDeclaration(
  text: String,
  context: PsiElement
): TDeclaration {
  val file = createAnalyzableFile("file.kt", text, context)
  val declarations = file.declarations
  /**
   * This fails only when assertions are enabled; otherwise any extra declarations are ignored and
   * the first one is returned.
   */
  assert(declarations.size == 1) { "${declarations.size} declarations in $text" }

  @Suppress("UNCHECKED_CAST")
  return declarations.first() as TDeclaration
}
