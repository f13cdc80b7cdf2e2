package com.android.studio.ml.geminiservice

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.FakePsiElement

/**
 * A named element that stands for [backing] under a name the model suggested (e.g. a rename target);
 * it sits where [backing] sits, and its description is the backing element's ([AIDescriptionProvider]).
 */
class GeminiPsiNamedElement(val backing: PsiElement, private val suggestedName: String) : FakePsiElement() {
  override fun getParent(): PsiElement? = backing.parent

  override fun getContainingFile(): PsiFile? = backing.containingFile

  override fun getNavigationElement(): PsiElement = backing

  override fun getName(): String = suggestedName
}
