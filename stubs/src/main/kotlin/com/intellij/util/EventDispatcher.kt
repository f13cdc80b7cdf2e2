// Stand-in for the IntelliJ Platform's EventDispatcher (cut down in the kotlin-compiler jar): keeps every member of the
// jar's copy and makes createMulticaster(Class, Supplier) public, as this plug-in calls it.
package com.intellij.util

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier

/** Listeners of one interface, reached together through [getMulticaster]. */
class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()
  private val multicaster: T = createMulticaster(listenerClass, null) { listeners }

  fun getMulticaster(): T = multicaster

  fun addListener(listener: T) { listeners.add(listener) }

  fun removeListener(listener: T) { listeners.remove(listener) }

  companion object {
    private val LOG = Logger.getInstance(EventDispatcher::class.java)

    @JvmStatic
    fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)

    /** A proxy of [listenerClass] that calls each listener [listeners] gives at the time of the call. */
    @JvmStatic
    fun <T> createMulticaster(listenerClass: Class<T>, listeners: Supplier<out Iterable<T>>): T =
      createMulticaster(listenerClass, null, listeners)

    /** As above; [methodReturnValues] gives the result of a method by name (else null). */
    @JvmStatic
    fun <T> createMulticaster(listenerClass: Class<T>, methodReturnValues: Map<String, Any?>?, listeners: Supplier<out Iterable<T>>): T {
      val handler = InvocationHandler { proxy, method, args ->
        if (method.declaringClass == Any::class.java) return@InvocationHandler handleObjectMethod(proxy, args, method.name)
        var errors: MutableList<Throwable>? = null
        for (listener in listeners.get()) {
          try {
            method.invoke(listener, *(args ?: emptyArray()))
          } catch (e: InvocationTargetException) {
            errors = handleException(e.cause ?: e, errors)
          }
        }
        errors?.firstOrNull { it is ControlFlowException }?.let { throw it }
        methodReturnValues?.get(method.name)
      }
      return listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass), handler))
    }

    /** equals, hashCode and toString of a multicaster proxy. */
    @JvmStatic
    fun handleObjectMethod(proxy: Any, args: Array<Any?>?, methodName: String): Any? = when (methodName) {
      "equals" -> proxy === args?.getOrNull(0)
      "hashCode" -> System.identityHashCode(proxy)
      "toString" -> "Multicaster"
      else -> throw UnsupportedOperationException(methodName)
    }

    /** Records a listener's failure: control-flow exceptions are kept for rethrow, others are logged. */
    @JvmStatic
    fun handleException(e: Throwable, exceptions: MutableList<Throwable>?): MutableList<Throwable>? {
      if (e !is ControlFlowException) {
        LOG.error(e)
        return exceptions
      }
      return (exceptions ?: ArrayList()).apply { add(e) }
    }
  }
}
