// Stand-in for the hook of the IDE's own build of kotlinx.coroutines (host library, not served): the IntelliJ core's
// ThreadContext asks it for the coroutine context of the running thread; plain kotlinx.coroutines tracks none.
package kotlinx.coroutines.internal.intellij

import kotlin.coroutines.CoroutineContext

object IntellijCoroutines {
  /** No coroutine context is known for a thread, so the thread's own context is used. */
  fun currentThreadCoroutineContext(): CoroutineContext? = null
}
