package com.android.studio.ml.api

import com.android.studio.ml.aiexclude.AI_EXCLUDE_FILE_NAME
import com.android.studio.ml.aiexclude.ExcludeFileParser
import com.android.tools.idea.studiobot.AiExcludeService
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileSystems

/**
 * Applies the project's `.aiexclude` files: each one's rules (see [ExcludeFileParser]) exclude
 * matching files in its folder and below, `.gitignore` style — a rule without `/` matches a file or
 * folder name at any depth, a rule with `/` a path from the rule file's folder, a trailing `/` only
 * folders; `*`, `?` and `**` are globs.
 */
class AiExcludeServiceImpl(private val project: Project) : AiExcludeService {
  override fun isFileExcluded(file: VirtualFile): Boolean = getExclusionStatus(file) == AiExcludeService.ExclusionStatus.EXCLUDED

  override fun getExclusionStatus(file: VirtualFile): AiExcludeService.ExclusionStatus {
    val root = project.guessProjectDir() ?: return AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    if (!VfsUtilCore.isAncestor(root, file, false)) return AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    val excluded = ReadAction.compute<Boolean, Throwable> {
      generateSequence(file.parent) { dir -> if (dir == root) null else dir.parent }
        .mapNotNull { dir -> dir.findChild(AI_EXCLUDE_FILE_NAME)?.let { dir to rulesOf(it) } }
        .any { (dir, rules) ->
          val relative = VfsUtilCore.getRelativePath(file, dir, '/') ?: return@any false
          rules.any { matches(it, relative) }
        }
    }
    return if (excluded) AiExcludeService.ExclusionStatus.EXCLUDED else AiExcludeService.ExclusionStatus.ALLOWED
  }

  private fun rulesOf(excludeFile: VirtualFile): List<String> {
    val text = FileDocumentManager.getInstance().getCachedDocument(excludeFile)?.text
      ?: String(excludeFile.contentsToByteArray(), excludeFile.charset)
    return ExcludeFileParser.parseExcludeRules(text)
  }

  companion object {
    /** True when [rule] excludes [relativePath] (segments joined by `/`) or a folder holding it. */
    fun matches(rule: String, relativePath: String): Boolean {
      val dirOnly = rule.endsWith("/")
      val pattern = rule.trim('/')
      if (pattern.isEmpty()) return false
      val anchored = rule.startsWith("/") || pattern.contains('/')
      val matcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")
      val segments = relativePath.split('/')
      return segments.indices.any { i ->
        if (dirOnly && i == segments.lastIndex) return@any false
        val candidate = if (anchored) segments.subList(0, i + 1).joinToString("/") else segments[i]
        matcher.matches(java.nio.file.Paths.get(candidate))
      }
    }
  }
}
