// Stand-in for the IntelliJ Platform's JBInsets (host, not served): plain Insets, no scaling.
package com.intellij.util.ui

import java.awt.Insets

open class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right) {
  companion object {
    @JvmStatic fun create(topBottom: Int, leftRight: Int): JBInsets = JBInsets(topBottom, leftRight, topBottom, leftRight)
    @JvmStatic fun create(insets: Insets): JBInsets = JBInsets(insets.top, insets.left, insets.bottom, insets.right)
    @JvmStatic fun emptyInsets(): JBInsets = JBInsets(0, 0, 0, 0)
  }
}
