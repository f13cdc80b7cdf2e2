package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/**
 * A file that a transform works on: the [file], its language [lang] and the carets in it. [text],
 * if given, is the content to use instead of the file's current content.
 */
class FileContext(
  val file: VirtualFile,
  val lang: MimeType,
  val caretInfos: List<CaretInfo>,
  val text: String? = null,
) {
  /** A caret at [offset] with its selection; an empty [selectionRange] means no selection. */
  data class CaretInfo(val offset: Int, val selectionRange: TextRange) {
    fun hasSelection(): Boolean = !selectionRange.isEmpty
  }

  /**
   * The content to transform: [text] if given, else the file's document (with unsaved changes),
   * else the file on disk. Call it in a read action.
   */
  fun content(): String =
    text
      ?: FileDocumentManager.getInstance().getDocument(file)?.text
      ?: String(file.contentsToByteArray(), file.charset)
}
