// Stand-in for the IntelliJ Platform's DialogPanel (host, not served): a panel whose bound fields apply, reset and
// report modification together.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  private val applyCallbacks = mutableListOf<() -> Unit>()
  private val resetCallbacks = mutableListOf<() -> Unit>()
  private val isModifiedCallbacks = mutableListOf<() -> Boolean>()

  /** Registers one bound field: how to store it, how to load it, and whether it differs from what is stored. */
  fun registerBinding(apply: () -> Unit, reset: () -> Unit, isModified: () -> Boolean) {
    applyCallbacks += apply
    resetCallbacks += reset
    isModifiedCallbacks += isModified
  }

  fun apply() = applyCallbacks.forEach { it() }
  fun reset() = resetCallbacks.forEach { it() }
  fun isModified(): Boolean = isModifiedCallbacks.any { it() }
}
