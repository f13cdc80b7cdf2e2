/*
 * Holds one coroutine scope per project that runs on the application executor service; disposing
 * the service cancels the scope and every coroutine still running in it.
 */
package com.android.studio.ml

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

@Service(Service.Level.PROJECT)
internal class ProjectActionScope : Disposable {
  /**
   * The SupervisorJob keeps one failed child coroutine from cancelling its siblings in this scope.
   */
  val scope: CoroutineScope =
    CoroutineScope(
      SupervisorJob() +
        CoroutineName("SingleSelectionStudioBotAction") +
        AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher()
    )

  override fun dispose() {
    scope.cancel("Disposing ${this::class.simpleName}...")
  }
}
