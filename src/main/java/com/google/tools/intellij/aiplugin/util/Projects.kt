/*
 * Returns the first open, non-disposed project whose suggested parent window is active, or null
 * when no project qualifies.
 */
package com.google.tools.intellij.aiplugin.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.WindowManager

fun getCurrentProject(): Project? {
  return ProjectManager.getInstance()?.openProjects
    ?.filterNot { it.isDisposed }?.firstOrNull { project ->
      WindowManager.getInstance()?.suggestParentWindow(project)?.isActive ?: false
    }
}
