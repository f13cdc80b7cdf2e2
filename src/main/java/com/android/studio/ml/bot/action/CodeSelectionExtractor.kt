package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.action.CodeSelectionUtils.removeIndentFrom
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

/** Picks the code of an editor that a prompt is about: the selection, or the code around the caret. */
interface CodeSelectionExtractor {
  val languages: List<MimeType>

  /** The code to put in a prompt, or null when there is none. */
  fun getApplicableCodeFrom(editor: Editor): String?

  /** The declaration (or other unit of code) around the caret, or null. */
  fun extractSurroundingPsiElement(editor: Editor): PsiElement?

  companion object {
    private val extractors: List<CodeSelectionExtractor> by lazy { listOf(JvmCodeSelectionExtractor()) }

    /** The extractor for [mimeType] (parameters such as a role are ignored); the default one for other languages. */
    fun getInstance(mimeType: MimeType): CodeSelectionExtractor =
      extractors.firstOrNull { mimeType.base() in it.languages } ?: DefaultCodeSelectionExtractor()
  }
}

/** For languages without a structure-aware extractor: the selected text only. */
class DefaultCodeSelectionExtractor : CodeSelectionExtractor {
  override val languages: List<MimeType> = emptyList()

  override fun getApplicableCodeFrom(editor: Editor): String? = CodeSelectionUtils.getSelectedTextOrNull(editor)?.removeIndentFrom()

  override fun extractSurroundingPsiElement(editor: Editor): PsiElement? = null
}
