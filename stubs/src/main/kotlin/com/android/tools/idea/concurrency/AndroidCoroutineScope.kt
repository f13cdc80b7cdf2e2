// Stand-in for the Android plug-in's coroutine helpers (host, not served): only the members this plug-in calls.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A scope that is cancelled when [disposable] is disposed. */
fun AndroidCoroutineScope(disposable: Disposable): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + AndroidDispatchers.workerThread)
  Disposer.register(disposable) { scope.cancel() }
  return scope
}
