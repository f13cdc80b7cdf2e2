package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Deals with the citations of generated code once that code is in a file. */
interface CitationHandler {
  /** [content] carrying [citations] was put into [file]. */
  fun registerCitationsInFile(
    project: Project,
    content: String,
    citations: List<Citation>,
    file: VirtualFile,
  )
}
