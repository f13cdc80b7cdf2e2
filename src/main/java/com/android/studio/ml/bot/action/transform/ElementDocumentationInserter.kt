package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.bot.action.KotlinElementDocumentationInserter
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.psi.PsiDocCommentBase
import com.intellij.psi.PsiElement

/** Reads and writes the documentation comment of declarations in one language. */
interface ElementDocumentationInserter {
  fun supportsLanguage(language: MimeType): Boolean

  /** Whether [element] is a declaration that can carry a documentation comment. */
  fun isDocumentationTarget(element: PsiElement): Boolean

  fun getDocComment(element: PsiElement): PsiDocCommentBase?

  /** Puts the comment [docstring] (a whole `/** ... */` comment) on [element], replacing the one it has. Needs the write lock. */
  fun insertOrReplaceDocumentation(element: PsiElement, docstring: String)

  companion object {
    private val inserters: List<ElementDocumentationInserter> by lazy { listOf(KotlinElementDocumentationInserter()) }

    /** The inserter for [mimeType] (parameters such as a role are ignored), or null. */
    fun getInstance(mimeType: MimeType): ElementDocumentationInserter? = inserters.firstOrNull { it.supportsLanguage(mimeType.base()) }
  }
}
