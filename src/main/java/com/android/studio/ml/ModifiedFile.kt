package com.android.studio.ml

import com.intellij.openapi.vfs.VirtualFile

/**
 * A file that has been modified by the bot, either by editing, deleting or creating it.
 *
 * The file content is included for any edits or created files.
 */
sealed class ModifiedFile(
  val newContent: String, // Empty string if DeletedFile
) {
  /** A request to create a new file at the given path. */
  class NewFile(val path: String, newContent: String) : ModifiedFile(newContent = newContent)

  /** A request to delete the file at the given [virtualFile]. */
  class DeletedFile(val virtualFile: VirtualFile) : ModifiedFile("")

  /** A request to modify existing [virtualFile] with new content. */
  class EditedFile(val virtualFile: VirtualFile, newContent: String) :
    ModifiedFile(newContent = newContent)
}
