// Stand-in for the Android plug-in's Compose preview helpers (host, not served): only the members this plug-in calls.
package com.android.tools.idea.compose.preview.util

import com.android.tools.preview.PreviewElementInstance
import com.intellij.psi.PsiFile

/** The file holding the preview's code, or null when it is gone. */
val PreviewElementInstance.containingFile: PsiFile?
  get() = previewBody?.containingFile
