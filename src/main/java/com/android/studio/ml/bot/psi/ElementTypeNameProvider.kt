package com.android.studio.ml.bot.psi

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty

/**
 * Interface to query for the type name of a [PsiElement].
 */
interface ElementTypeNameProvider {
  /** Returns whether this provider implementation supports the given language. */
  fun supportsLanguage(language: MimeType): Boolean

  /** Returns the type name of [element]. */
  fun getElementTypeName(element: PsiElement): String

  /**
   * Implementations register under this extension point ID. Their order in the extension list
   * decides which one getInstance returns.
   */
  companion object {
    val EP_NAME: ExtensionPointName<ElementTypeNameProvider> =
      ExtensionPointName("com.android.sml.elementTypeNameProvider")

    /** Returns the first registered provider supporting [language], or [DEFAULT] if none does. */
    fun getInstance(language: MimeType): ElementTypeNameProvider {
      // The first provider that supports the language wins, so registration order matters when
      // several support it.
      return EP_NAME.extensionList.firstOrNull {
        it.supportsLanguage(language)
      } ?: DEFAULT
    }

    /** Names the common kinds of declarations of any language by their PSI type. */
    val DEFAULT: ElementTypeNameProvider =
      object : ElementTypeNameProvider {
        override fun supportsLanguage(language: MimeType) = true

        override fun getElementTypeName(element: PsiElement): String =
          when (element) {
            is PsiClass, is KtClassOrObject -> "class"
            is PsiMethod, is KtNamedFunction -> "function"
            is PsiField, is KtProperty -> "property"
            is PsiFile -> "file"
            else -> "code"
          }
      }
  }
}
