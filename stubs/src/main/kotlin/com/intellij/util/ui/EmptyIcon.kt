// Stand-in for the IntelliJ Platform's EmptyIcon (host, not served): an icon that takes room and paints nothing.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class EmptyIcon private constructor(private val width: Int, private val height: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = width
  override fun getIconHeight(): Int = height

  companion object {
    @JvmStatic fun create(size: Int): EmptyIcon = EmptyIcon(size, size)
    @JvmStatic fun create(width: Int, height: Int): EmptyIcon = EmptyIcon(width, height)
  }
}
