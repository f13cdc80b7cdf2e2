// Stand-in for the IntelliJ Platform's ClientId (cut down in the core jar): keeps every member of the jar's copy and
// adds the function form `ClientId.getCurrentOrNull()` next to the property `ClientId.currentOrNull`.
package com.intellij.codeWithMe

import com.intellij.openapi.application.AccessToken
import java.util.function.BiConsumer
import java.util.function.Function

/** Which client (local user or a remote guest) a piece of work runs for. One IDE process here: the local client. */
class ClientId(val value: String) {
  override fun toString(): String = "ClientId($value)"

  override fun hashCode(): Int = value.hashCode()

  override fun equals(other: Any?): Boolean = other is ClientId && other.value == value

  enum class AbsenceBehavior { RETURN_LOCAL, LOG_ERROR }

  companion object {
    private val current = ThreadLocal<ClientId?>()

    val absenceBehaviorValue: AbsenceBehavior get() = AbsenceBehavior.RETURN_LOCAL

    val localId: ClientId = ClientId("Host")

    /** The client the current thread works for, or null outside any client's work. */
    val currentOrNull: ClientId?
      @JvmName("currentOrNullValue") get() = current.get()

    /** Function form of [currentOrNull]. */
    fun getCurrentOrNull(): ClientId? = currentOrNull

    /** Runs the current thread as [clientId] until the token is closed. */
    fun withExplicitClientId(clientId: ClientId?): AccessToken {
      val previous = current.get()
      current.set(clientId)
      return object : AccessToken() {
        override fun finish() = current.set(previous)
      }
    }

    @JvmStatic fun decorateRunnable(runnable: Runnable): Runnable {
      val id = currentOrNull
      return Runnable { withExplicitClientId(id).use { runnable.run() } }
    }

    @JvmStatic fun <T, R> decorateFunction(function: Function<T, R>): Function<T, R> {
      val id = currentOrNull
      return Function { t -> withExplicitClientId(id).use { function.apply(t) } }
    }

    @JvmStatic fun <T, U> decorateBiConsumer(consumer: BiConsumer<T, U>): BiConsumer<T, U> {
      val id = currentOrNull
      return BiConsumer { t, u -> withExplicitClientId(id).use { consumer.accept(t, u) } }
    }
  }
}
