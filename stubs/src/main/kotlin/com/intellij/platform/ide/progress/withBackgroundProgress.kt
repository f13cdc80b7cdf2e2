// Stand-in for the IntelliJ Platform's withBackgroundProgress (host, not served): only the members this plug-in calls.
package com.intellij.platform.ide.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs [action] as a background task of [project] titled [title]; the task's start and end are logged. */
suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean = true, action: suspend CoroutineScope.() -> T): T {
  val log = Logger.getInstance("#com.intellij.platform.ide.progress")
  log.info("Started: $title")
  try {
    return coroutineScope(action)
  } finally {
    log.info("Finished: $title")
  }
}
