/*
 * Describes an .aiexclude file in a related-items list. The item shows the file's path relative to
 * its content root and a note on how far it sits above the target file. The display name is
 * computed once at construction, which needs a read lock.
 */
package com.android.studio.ml.aiexclude

import com.android.studio.ml.SmlBundle
import com.intellij.navigation.GotoRelatedItem
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Represents an aiexclude file that applies to a target file.
 */
internal class BlockingAiExcludeGotoRelatedItem @RequiresReadLock constructor(
  private val psiFile: PsiFile,
  /** Number of folders this .aiexclude is above the target file to which it applies. */
  private val levelsAbove: Int
) : GotoRelatedItem(psiFile) {

  /**
   * Computed eagerly so `getCustomName` does not need the read lock that the path lookup needs.
   */
  private val displayName = computeDisplayName(psiFile)

  override fun getCustomName(): String {
    return displayName
  }

  override fun getCustomContainerName(): String {
    // For example, 0 gives the sibling message, 1 the parent-directory message, and 3 the
    // directories-above message filled with 3.
    val blockingFilesString = when (levelsAbove) {
      0 -> SmlBundle.message("sml.studiobot.aiexclude.blockingFiles.sibling")
      1 -> SmlBundle.message("sml.studiobot.aiexclude.blockingFiles.parentDirectory")
      else -> SmlBundle.message("sml.studiobot.aiexclude.blockingFiles.directoriesAbove", levelsAbove)
    }
    return "($blockingFilesString)"
  }

  companion object {
    @RequiresReadLock
    private fun computeDisplayName(psiFile: PsiFile): String {
      val virtualFile: VirtualFile = psiFile.viewProvider.virtualFile
      val projectFileIndex = ProjectFileIndex.getInstance(psiFile.project)

      // When the file lies outside any content root, or no relative path can be formed, the
      // presentable URL is shown instead.
      val contentRoot = projectFileIndex.getContentRootForFile(virtualFile)
      if (contentRoot != null) {
        val relativePath = VfsUtilCore.getRelativePath(virtualFile, contentRoot)
        if (relativePath != null) {
          return relativePath
        }
      }

      return virtualFile.presentableUrl
    }
  }
}
