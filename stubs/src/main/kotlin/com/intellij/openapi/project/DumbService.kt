// Stand-in for the IntelliJ Platform's DumbService (cut down in the kotlin-compiler jar): keeps every member of the jar's copy and adds the DumbModeListener callbacks this plug-in overrides.
package com.intellij.openapi.project

import com.intellij.mock.MockDumbService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.ThrowableRunnable
import com.intellij.util.messages.Topic

abstract class DumbService {
  abstract val modificationTracker: ModificationTracker
  abstract val isDumb: Boolean
  abstract fun waitForSmartMode()
  abstract fun completeJustSubmittedTasks()
  abstract val project: Project
  abstract var isAlternativeResolveEnabled: Boolean

  fun runReadActionInSmartMode(runnable: Runnable) {
    waitForSmartMode()
    ApplicationManager.getApplication().runReadAction(runnable)
  }

  fun <T> filterByDumbAwareness(collection: Collection<T>): List<T> =
    if (isDumb) collection.filter { isDumbAware(it) } else collection.toList()

  fun <T, E : Throwable> computeWithAlternativeResolveEnabled(computable: ThrowableComputable<T, E>): T {
    val old = isAlternativeResolveEnabled
    isAlternativeResolveEnabled = true
    try {
      return computable.compute()
    } finally {
      isAlternativeResolveEnabled = old
    }
  }

  fun <E : Throwable> runWithAlternativeResolveEnabled(runnable: ThrowableRunnable<E>) {
    computeWithAlternativeResolveEnabled(ThrowableComputable<Unit, E> { runnable.run() })
  }

  fun isUsableInCurrentContext(o: Any): Boolean = !isDumb || isDumbAware(o)

  /** Hears when indexing starts and ends. */
  interface DumbModeListener {
    fun enteredDumbMode() {}
    fun exitDumbMode() {}
  }

  companion object {
    @JvmField val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)

    @JvmStatic fun isDumb(project: Project): Boolean = getInstance(project).isDumb

    /** The project's dumb service, else the core's plain one (never dumb). */
    @JvmStatic fun getInstance(project: Project): DumbService =
      project.getService(DumbService::class.java) ?: MockDumbService(project)

    @JvmStatic fun isDumbAware(o: Any?): Boolean = o is DumbAware || (o is PossiblyDumbAware && o.isDumbAware)
  }
}
