// Stand-in for the IntelliJ Platform's popup API (host, not served): JBPopup, ListPopup, JBPopupListener and
// LightweightWindowEvent, only the members this plug-in calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import javax.swing.JComponent

interface JBPopup : Disposable {
  val content: JComponent
  /** Shows the popup just below [owner]. */
  fun show(owner: Component)
  fun show(point: RelativePoint)
  val size: Dimension
  fun setLocation(screenPoint: Point)
  fun isVisible(): Boolean
  fun cancel()
  fun addListener(listener: JBPopupListener)
}

interface ListPopup : JBPopup

interface JBPopupListener {
  /** Called once the popup is laid out, just before it becomes visible: its size is known, its location may change. */
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

class LightweightWindowEvent @JvmOverloads constructor(private val popup: JBPopup, val isOk: Boolean = false) {
  fun asPopup(): JBPopup = popup
}
