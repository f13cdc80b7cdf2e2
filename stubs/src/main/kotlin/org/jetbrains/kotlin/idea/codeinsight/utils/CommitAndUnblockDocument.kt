// Stand-in for the Kotlin IDE plug-in's document helper (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.codeinsight.utils

import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/** Finishes pending PSI-to-document operations and commits the file's document; false when it has none. */
fun PsiFile.commitAndUnblockDocument(): Boolean {
  val manager = PsiDocumentManager.getInstance(project)
  val document = manager.getDocument(this) ?: return false
  manager.doPostponedOperationsAndUnblockDocument(document)
  manager.commitDocument(document)
  return true
}
