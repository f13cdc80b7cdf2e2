// Stand-in for the IDE's document commit thread (host, not served): a changed document is committed when asked
// (PsiDocumentManager.commitDocument) or soon after it changed; its files drop their old trees and parse the
// document's text anew.
package com.intellij.psi.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.PsiFileImpl

class HostDocumentCommitProcessor : DocumentCommitProcessor {
  override fun commitSynchronously(document: Document, project: Project, psiFile: PsiFile) {
    // The trees are dropped as the last step before the commit ends, so none is parsed again from the old text.
    val reload = BooleanRunnable { psiFile.viewProvider.allFiles.forEach { (it as? PsiFileImpl)?.onContentReload() }; true }
    (PsiDocumentManager.getInstance(project) as PsiDocumentManagerBase).finishCommitInWriteAction(document, listOf(reload), emptyList(), true)
  }

  /** A changed document is committed soon after, on the EDT, as the IDE's commit thread does. */
  override fun commitAsynchronously(
    project: Project, documentManager: PsiDocumentManagerBase, document: Document, reason: Any,
    modality: ModalityState, cachedViewProviders: List<FileViewProvider>,
  ) = ApplicationManager.getApplication().invokeLater({
    if (!project.isDisposed) ApplicationManager.getApplication().runWriteAction { documentManager.commitDocument(document) }
  }, modality)
}
