package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.bot.psi.ElementTypeNameProvider
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

/** The document transform: asks the model for a documentation comment on one declaration. */
class DocumentElementAction {
  companion object {
    /** The prompt that asks for the documentation of [element], or null when there is no element. */
    fun getPrompt(element: PsiElement?): String? {
      val (kind, name) = describe(element) ?: return null
      return "Write a documentation comment for the $kind${name?.let { " `$it`" } ?: ""}. " +
        "Describe what it does, its parameters and its return value. Answer with the comment only."
    }

    /** The query shown to the user for the documentation of [element], or null when there is no element. */
    fun getDisplayQuery(element: PsiElement?): String? {
      val (kind, name) = describe(element) ?: return null
      return "Document $kind${name?.let { " $it" } ?: ""}"
    }

    private fun describe(element: PsiElement?): Pair<String, String?>? {
      element ?: return null
      val language = MimeType.fromLanguage(element.language) ?: MimeType.TEXT
      return ElementTypeNameProvider.getInstance(language).getElementTypeName(element) to (element as? PsiNamedElement)?.name
    }
  }
}
