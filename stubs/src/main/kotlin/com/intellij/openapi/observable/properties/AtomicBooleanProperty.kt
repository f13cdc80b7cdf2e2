// Stand-in for the IntelliJ Platform's observable properties (host, not served): only the members this plug-in calls.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** A value whose changes can be heard. */
interface ObservableProperty<T> {
  fun get(): T

  /** [listener] hears each change until [parentDisposable] is disposed. */
  fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit)
}

interface ObservableBooleanProperty : ObservableProperty<Boolean>

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}

class AtomicBooleanProperty(initial: Boolean) : ObservableMutableProperty<Boolean>, ObservableBooleanProperty {
  private val value = AtomicBoolean(initial)
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  override fun get(): Boolean = value.get()

  /** Sets the value; listeners hear it when it changed. */
  override fun set(value: Boolean) {
    if (this.value.getAndSet(value) != value) listeners.forEach { it(value) }
  }

  override fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) {
    listeners.add(listener)
    if (parentDisposable != null) Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
}
