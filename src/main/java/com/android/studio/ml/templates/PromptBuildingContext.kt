package com.android.studio.ml.templates

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Collection of data from the context in which a prompt is built. */
data class PromptBuildingContext(
  val project: Project,
  val editor: EditorImpl,
  val virtualFile: VirtualFile,
  val fileExcluded: Boolean,
)
