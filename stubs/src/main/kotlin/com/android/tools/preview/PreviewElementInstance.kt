// Stand-in for the Android preview library's preview element (host, not served): only the members this plug-in calls.
package com.android.tools.preview

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/** One rendered instance of a `@Preview`; [previewBody] points at the code it renders. */
interface PreviewElementInstance {
  val previewBody: SmartPsiElementPointer<PsiElement>?
}
