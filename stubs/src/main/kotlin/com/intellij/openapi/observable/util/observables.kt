// Stand-in for the IntelliJ Platform's observable helpers (host, not served): only the members this plug-in calls.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableBooleanProperty
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/** True while both are true; its listeners hear each change of either. */
infix fun ObservableBooleanProperty.and(other: ObservableBooleanProperty): ObservableBooleanProperty {
  val left = this
  return object : ObservableBooleanProperty {
    override fun get(): Boolean = left.get() && other.get()
    override fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) {
      left.afterChange(parentDisposable) { listener(get()) }
      other.afterChange(parentDisposable) { listener(get()) }
    }
  }
}

/** [listener] hears each mouse press on this component until [parentDisposable] is disposed. */
fun Component.whenMousePressed(parentDisposable: Disposable? = null, listener: (MouseEvent) -> Unit) {
  val adapter = object : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) = listener(e)
  }
  addMouseListener(adapter)
  if (parentDisposable != null) Disposer.register(parentDisposable) { removeMouseListener(adapter) }
}
