// Stand-in for the IntelliJ Platform's top-level `application` and `cancelOnDispose` (host, not served).
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

/** The running application. */
val application: Application get() = ApplicationManager.getApplication()

/** Cancels this job when [disposable] is disposed; once the job completes, the link is dropped. */
fun Job.cancelOnDispose(disposable: Disposable) {
  val child = Disposable { cancel() }
  try {
    Disposer.register(disposable, child)
  } catch (e: IncorrectOperationException) {
    cancel() // already disposed
    return
  }
  invokeOnCompletion { Disposer.dispose(child) }
}
