/*
 * Gives wrapped elements a description in refactoring dialogs by asking the other registered
 * providers about the backing element and returning the first non-null answer.
 */
package com.android.studio.ml.geminiservice

import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionProvider
import com.intellij.psi.PsiElement
import com.intellij.refactoring.util.RefactoringDescriptionLocation

/**
 * Describes a [GeminiPsiNamedElement] at a [RefactoringDescriptionLocation] by asking the other
 * [ElementDescriptionProvider]s for the description of its backing element.
 */
class AIDescriptionProvider : ElementDescriptionProvider {
  override fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String? {
    if (element !is GeminiPsiNamedElement || location !is RefactoringDescriptionLocation) return null

    for (p in ElementDescriptionProvider.EP_NAME.extensionList) {
      // Skips itself so the search asks only the other providers.
      if (p is AIDescriptionProvider) continue
      // WITHOUT_PARENT requests the element's own description without its containing element, and
      // providers are tried in extension-list order.
      val determined = p.getElementDescription(element.backing, RefactoringDescriptionLocation.WITHOUT_PARENT)
      if (determined != null) return determined
    }
    return null
  }
}
