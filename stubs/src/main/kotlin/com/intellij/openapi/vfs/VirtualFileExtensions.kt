// Stand-in for the IntelliJ Platform's Kotlin VirtualFile extensions (host, not served): only the ones this plug-in calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager

fun VirtualFile.readText(): String = LoadTextUtil.loadText(this).toString()

fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getDocument(this)

/** Finds or makes the folder [relativePath] under this folder. */
fun VirtualFile.findOrCreateDirectory(relativePath: String): VirtualFile =
  findFileByRelativePath(relativePath)?.takeIf { it.isDirectory }
    ?: requireNotNull(VfsUtil.createDirectoryIfMissing(this, relativePath)) { "Cannot create $relativePath in $path" }

val VirtualFile.isFile: Boolean get() = isValid && !isDirectory
