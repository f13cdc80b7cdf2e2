// Stand-in for the Android plug-in's coroutine dispatchers (host, not served): only the members this plug-in calls.
package com.android.tools.idea.concurrency

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object AndroidDispatchers {
  /** Background work off the UI thread. */
  val workerThread: CoroutineDispatcher = Dispatchers.Default
}
