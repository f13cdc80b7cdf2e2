// Stand-in for the IntelliJ Platform's SizedIcon (host, not served): an icon given a fixed size, its content centred.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class SizedIcon(private val delegate: Icon, private val width: Int, private val height: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) =
    delegate.paintIcon(c, g, x + (width - delegate.iconWidth) / 2, y + (height - delegate.iconHeight) / 2)

  override fun getIconWidth(): Int = width
  override fun getIconHeight(): Int = height
}
