// Stand-in for the IntelliJ Platform's diff contents (host, not served): only the members this plug-in calls.
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

interface DiffContent {
  val contentType: FileType?
}

/** Diff content backed by a document (the file's own, or a new one holding proposed text). */
open class DocumentContent(val document: Document, val highlightFile: VirtualFile?) : UserDataHolderBase(), DiffContent {
  override val contentType: FileType? get() = highlightFile?.fileType
}
