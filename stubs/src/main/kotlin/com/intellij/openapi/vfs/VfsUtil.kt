// Stand-in for the IntelliJ Platform's VfsUtil and LocalFileSystem (host, not served): only the members this plug-in calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.io.IOException

object VfsUtil {
  @JvmStatic fun loadText(file: VirtualFile): String = LoadTextUtil.loadText(file).toString()

  /** Writes [text] to [file] in the file's charset (local files on disk); its document is reloaded. */
  @JvmStatic fun saveText(file: VirtualFile, text: String) {
    val bytes = text.toByteArray(file.charset)
    if (file.isInLocalFileSystem) File(file.path).writeBytes(bytes) else file.setBinaryContent(bytes)
    // The IDE's documents follow their file's new content.
    FileDocumentManager.getInstance().run { getDocument(file)?.let { reloadFromDisk(it, null) } }
  }

  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
    VfsUtilCore.isAncestor(ancestor, file, strict)

  /** Makes the folders of [relativePath] under [parent] (or the absolute path when [parent] is null). */
  @JvmStatic fun createDirectoryIfMissing(parent: VirtualFile?, relativePath: String): VirtualFile {
    val dir = if (parent == null) File(relativePath) else File(parent.path, relativePath)
    if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Failed to create directory $dir")
    return LocalFileSystem.getInstance().findFileByIoFile(dir) ?: throw IOException("Cannot find directory $dir")
  }

  @JvmStatic fun createDirectoryIfMissing(path: String): VirtualFile? = createDirectoryIfMissing(null, path)

  @JvmStatic fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)

  /** The core's local files read the disk on every access, so there is no cached state to mark dirty. */
  @JvmStatic fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) {}
}

class LocalFileSystem private constructor() {
  private val fs: VirtualFileSystem get() = VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.FILE_PROTOCOL)

  fun findFileByPath(path: String): VirtualFile? = fs.findFileByPath(FileUtil.toSystemIndependentName(path))
  fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
  fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.absolutePath)
  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByIoFile(file)

  companion object {
    private val INSTANCE = LocalFileSystem()
    @JvmStatic fun getInstance(): LocalFileSystem = INSTANCE
  }
}
