// Stand-in for the IntelliJ Platform's PlatformIcons (host, not served): the icons this plug-in uses, plain placeholders.
package com.intellij.util

import com.intellij.icons.ShapeIcon
import java.awt.Color
import javax.swing.Icon

object PlatformIcons {
  @JvmField val COPY_ICON: Icon = ShapeIcon(ShapeIcon.Shape.SQUARE, Color(0x40B6E0))
}
