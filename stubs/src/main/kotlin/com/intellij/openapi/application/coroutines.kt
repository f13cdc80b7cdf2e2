// Stand-in for the IntelliJ Platform's coroutine helpers (the kotlin-compiler jar's coroutines.kt is cut down): keeps the jar's
// members (EDT, edtWriteAction, isBackgroundWriteAction) and adds the read/write-action helpers this plug-in calls.
package com.intellij.openapi.application

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/** The Swing event thread, or the dispatcher a registered [CoroutineSupport] gives. */
val Dispatchers.EDT: CoroutineContext
  get() = ApplicationManager.getApplication()?.getService(CoroutineSupport::class.java)?.edtDispatcher() ?: Dispatchers.Swing

/** Runs [action] in a write action on the EDT. */
suspend fun <T> edtWriteAction(action: () -> T): T =
  withContext(Dispatchers.EDT) { ApplicationManager.getApplication().runWriteAction(Computable(action)) }

/** Write actions here always run on the EDT, never in the background. */
fun isBackgroundWriteAction(context: CoroutineContext): Boolean = false

/** Runs [action] under the read lock. */
suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(action))

/** Waits until indexing is over in [project], then runs [action] under the read lock. */
suspend fun <T> smartReadAction(project: Project, action: () -> T): T {
  ReadConstraint.inSmartMode(project).await()
  return readAction(action)
}

/** Runs [action] on the EDT, after the events already queued. */
fun invokeLater(modalityState: ModalityState? = null, action: () -> Unit) {
  val app = ApplicationManager.getApplication()
  if (modalityState == null) app.invokeLater(action) else app.invokeLater(action, modalityState)
}

/** Runs [action] under the read lock and returns its value. */
fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(action))

/** A condition a read action waits for before it runs. */
fun interface ReadConstraint {
  fun isSatisfied(): Boolean

  suspend fun await() {
    while (!isSatisfied()) delay(50)
  }

  companion object {
    @JvmStatic fun inSmartMode(project: Project): ReadConstraint = ReadConstraint { !DumbService.isDumb(project) }
  }
}

/** What the read part of [constrainedReadAndWriteAction] decided: a value, or a write action to run next. */
sealed class ReadResult<T> {
  class Value<T>(val value: T) : ReadResult<T>()
  class WriteAction<T>(val action: () -> T) : ReadResult<T>()
}

interface ReadAndWriteScope {
  fun <T> value(value: T): ReadResult<T> = ReadResult.Value(value)
  fun <T> writeAction(action: () -> T): ReadResult<T> = ReadResult.WriteAction(action)
}

/**
 * Waits for [constraints], then runs [action] and, when it asks for one, its write action, as one write action on the
 * EDT, so nothing changes between the read part and the write part.
 */
suspend fun <T> constrainedReadAndWriteAction(vararg constraints: ReadConstraint, action: ReadAndWriteScope.() -> ReadResult<T>): T {
  val scope = object : ReadAndWriteScope {}
  while (true) {
    constraints.forEach { it.await() }
    val done = withContext(Dispatchers.EDT) {
      if (constraints.any { !it.isSatisfied() }) return@withContext null
      ApplicationManager.getApplication().runWriteAction(Computable {
        when (val result = scope.action()) {
          is ReadResult.Value -> result.value
          is ReadResult.WriteAction -> result.action()
        }
      }).let { Holder(it) }
    }
    if (done != null) return done.value
  }
}

private class Holder<T>(val value: T)
