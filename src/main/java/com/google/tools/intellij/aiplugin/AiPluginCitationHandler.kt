package com.google.tools.intellij.aiplugin

import com.android.studio.ml.CitationHandler
import com.android.tools.idea.studiobot.Citation
import com.google.tools.intellij.aiplugin.recitation.RecitationLogService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Records the citations of code put into a file in the citation log. */
class AiPluginCitationHandler : CitationHandler {
  override fun registerCitationsInFile(project: Project, content: String, citations: List<Citation>, file: VirtualFile) {
    if (citations.isNotEmpty()) RecitationLogService.getInstance().logCitations(content, citations, file.name)
  }
}
