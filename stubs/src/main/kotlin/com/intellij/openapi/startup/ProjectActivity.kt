// Stand-in for the IntelliJ Platform's ProjectActivity (host, not served): the launcher runs each one after opening a project.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
