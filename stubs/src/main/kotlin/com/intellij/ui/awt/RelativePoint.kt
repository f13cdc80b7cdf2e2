// Stand-in for the IntelliJ Platform's RelativePoint (host, not served): a point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)

  /** The point in screen coordinates (the component must be showing). */
  val screenPoint: Point
    get() = Point(point).also { SwingUtilities.convertPointToScreen(it, component) }
}
