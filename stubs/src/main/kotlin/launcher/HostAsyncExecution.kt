// Stand-ins for two IDE services the IntelliJ core asks for (host, not served): the write-thread executor it schedules
// work on (for example PsiFileImpl rebuilding a stub tree), which runs submitted work later on the event dispatch thread,
// and the stub-inconsistency statistics, which the host logs.
package launcher

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.AsyncExecutionService
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.stubs.StubInconsistencyReporter
import com.intellij.psi.stubs.StubInconsistencyReporter.EnforcedInconsistencyType
import com.intellij.psi.stubs.StubInconsistencyReporter.InconsistencyType
import com.intellij.psi.stubs.StubInconsistencyReporter.SourceOfCheck
import com.intellij.psi.stubs.StubInconsistencyReporter.StubTreeAndIndexDoNotMatchSource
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

/** Stand-in for the IDE's stub-inconsistency statistics (host, not served): the core reports there; the host logs it. */
internal class HostStubInconsistencyReporter : StubInconsistencyReporter {
  private val log = Logger.getInstance(HostStubInconsistencyReporter::class.java)

  override fun reportStubInconsistencyBetweenPsiAndText(project: Project, source: SourceOfCheck?, type: InconsistencyType) =
    log.info("Stub inconsistency between PSI and text: $source, $type")
  override fun reportEnforcedStubInconsistency(project: Project, source: SourceOfCheck, type: EnforcedInconsistencyType) =
    log.info("Enforced stub inconsistency: $source, $type")
  override fun reportStubInconsistencyBetweenPsiAndText(
    project: Project, source: SourceOfCheck, type: InconsistencyType, enforced: EnforcedInconsistencyType?,
  ) = log.info("Stub inconsistency between PSI and text: $source, $type, $enforced")
  override fun reportKotlinDescriptorNotFound(project: Project?) = log.info("Kotlin descriptor not found")
  override fun reportKotlinMissingClassName(project: Project, found: Boolean, matches: Boolean) =
    log.info("Kotlin class name missing (found: $found, matches: $matches)")
  override fun reportStubTreeAndIndexDoNotMatch(project: Project, source: StubTreeAndIndexDoNotMatchSource) =
    log.info("Stub tree and index do not match: $source")
}
