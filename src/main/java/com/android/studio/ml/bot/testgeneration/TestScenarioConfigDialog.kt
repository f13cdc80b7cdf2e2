/*
 * Picks the directory just above the module content root that holds the given class's file,
 * skipping generated-source roots; when no root matches, it shows an error dialog and returns
 * null.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.SmlBundle
import com.intellij.CommonBundle
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal fun getClosestContentRoot(
  project: Project,
  inputClass: PsiClass,
  inputModule: Module,
): VirtualFile? {
  val absoluteInputFilePath = inputClass.containingFile.virtualFile.path
  val contentRoots = ModuleRootManager.getInstance(inputModule).contentRoots
  contentRoots
    .firstOrNull { sourceRoot ->
      val relativePath = absoluteInputFilePath.removePrefix(sourceRoot.path)
      // Roots are tried in order and the first match wins; e.g. root /p/app and file
      // /p/app/src/A.kt give relative path /src/A.kt, looked up under that root.
      !GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(sourceRoot, project) &&
        sourceRoot.findFileByRelativePath(relativePath) != null
    }
    ?.parent
    ?.let {
      return it
    }

  // The button the user picks is not read; the result is null either way.
  Messages.showOkCancelDialog(
    project,
    SmlBundle.message("sml.studiobot.testGeneration.dialog.failedToCreateTestFolder"),
    CommonBundle.getErrorTitle(),
    CommonBundle.getOkButtonText(),
    CommonBundle.getCancelButtonText(),
    Messages.getErrorIcon(),
  )
  return null
}
