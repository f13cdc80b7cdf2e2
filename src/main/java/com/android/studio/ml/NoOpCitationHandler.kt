/*
 * Citation handler that accepts a file's content and citations and records nothing.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object NoOpCitationHandler : CitationHandler {
  /**
   * Returns Unit for any input, including an empty citation list.
   */
  override fun registerCitationsInFile(
    project: Project,
    content: String,
    citations: List<Citation>,
    file: VirtualFile,
  ) = Unit
}
