// Stand-in for the IntelliJ Platform's NotNullLazyValue (cut down in the kotlin-compiler jar): keeps every member of the
// jar's copy and adds softLazy, as this plug-in calls it.
package com.intellij.openapi.util

import java.lang.ref.SoftReference
import java.util.function.Supplier

/** A value computed on first request and kept. */
abstract class NotNullLazyValue<T> protected constructor() : Supplier<T> {
  @Volatile private var computed = false
  @Volatile private var value: T? = null

  protected abstract fun compute(): T

  final override fun get(): T = getValue()

  @Suppress("UNCHECKED_CAST")
  open fun getValue(): T {
    if (!computed) {
      value = compute()
      computed = true
    }
    return value as T
  }

  companion object {
    @JvmStatic fun <T> createValue(factory: NotNullFactory<out T>): NotNullLazyValue<T> = lazy { factory.create() }

    @JvmStatic fun <T> lazy(supplier: Supplier<out T>): NotNullLazyValue<T> = object : NotNullLazyValue<T>() {
      override fun compute(): T = supplier.get()
    }

    @JvmStatic fun <T> atomicLazy(supplier: Supplier<out T>): NotNullLazyValue<T> = object : NotNullLazyValue<T>() {
      override fun compute(): T = supplier.get()
      @Synchronized override fun getValue(): T = super.getValue()
    }

    @JvmStatic fun <T> volatileLazy(supplier: Supplier<out T>): NotNullLazyValue<T> = lazy(supplier)

    /** A value kept only softly: computed again after the garbage collector freed it. */
    @JvmStatic fun <T : Any> softLazy(supplier: Supplier<out T>): NotNullLazyValue<T> = object : NotNullLazyValue<T>() {
      @Volatile private var ref: SoftReference<T>? = null
      override fun compute(): T = supplier.get()
      override fun getValue(): T = ref?.get() ?: compute().also { ref = SoftReference(it) }
    }
  }
}
