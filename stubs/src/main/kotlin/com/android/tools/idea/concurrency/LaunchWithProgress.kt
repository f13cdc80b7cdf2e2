// Stand-in for the Android plug-in's progress-bound coroutine launcher (host, not served).
package com.android.tools.idea.concurrency

import com.intellij.openapi.progress.ProgressIndicator
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [block] in [scope] on [context] while [indicator] shows progress: the indicator is started
 * and stopped with the job, and cancelling the indicator cancels the job.
 */
fun launchWithProgress(
  scope: CoroutineScope,
  indicator: ProgressIndicator,
  context: CoroutineContext = EmptyCoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  indicator.start()
  val job = scope.launch(context) { block() }
  val watcher = scope.launch {
    while (job.isActive) {
      if (indicator.isCanceled) job.cancel()
      delay(100)
    }
  }
  job.invokeOnCompletion {
    watcher.cancel()
    if (indicator.isRunning) indicator.stop()
  }
  return job
}
