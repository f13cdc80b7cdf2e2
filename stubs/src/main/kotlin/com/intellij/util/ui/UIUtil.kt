// Stand-in for the IntelliJ Platform's UIUtil (host, not served): only the members this plug-in calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.image.BufferedImage
import javax.swing.UIManager

object UIUtil {
  @JvmStatic fun getLabelInfoForeground(): Color =
    UIManager.getColor("Label.infoForeground") ?: UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  /** A new image of [width] x [height]; [component] only names the screen it is for. */
  @JvmStatic fun createImage(component: Component?, width: Int, height: Int, type: Int): BufferedImage =
    BufferedImage(width.coerceAtLeast(1), height.coerceAtLeast(1), type)
}
