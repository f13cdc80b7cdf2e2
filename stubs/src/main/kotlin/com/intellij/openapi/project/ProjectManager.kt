// Stand-in for the IntelliJ Platform's ProjectManager (host, not served): only the members this plug-in and the launcher call.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CopyOnWriteArrayList

/** The open projects; the launcher adds each project it opens. */
open class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  open val openProjects: Array<Project> get() = projects.filterNot { it.isDisposed }.toTypedArray()

  /** Host side: records a project the launcher opened. */
  open fun addOpenProject(project: Project) { projects.addIfAbsent(project) }

  open fun removeOpenProject(project: Project) { projects.remove(project) }

  companion object {
    private val fallback by lazy { ProjectManager() }

    @JvmStatic
    fun getInstance(): ProjectManager = ApplicationManager.getApplication()?.getService(ProjectManager::class.java) ?: fallback
  }
}
