// Stand-in for the IDE's write-thread executor service (host, not served): the IntelliJ core schedules work with it (for
// example PsiFileImpl rebuilding a stub tree); submitted work runs later on the event dispatch thread.
package launcher

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.AsyncExecutionService
import com.intellij.openapi.application.ModalityState
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import javax.swing.SwingUtilities
import org.jetbrains.concurrency.CancellablePromise

internal class HostAsyncExecutionService : AsyncExecutionService() {
  override fun createWriteThreadExecutor(modality: ModalityState): AppUIExecutor = LaterOnEdt

  private object LaterOnEdt : AppUIExecutor {
    override fun later(): AppUIExecutor = this

    override fun submit(task: Runnable): CancellablePromise<*> {
      val future = FutureTask<Any?>(task, null)
      SwingUtilities.invokeLater(future)
      return object : CancellablePromise<Any?>, Future<Any?> by future {}
    }
  }
}
