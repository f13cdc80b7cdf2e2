// Stand-in for the IntelliJ Platform's JBUIScale (host, not served): the user scale is 1, so scale(x) = x.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(i: Int): Int = i
  @JvmStatic fun scale(f: Float): Float = f
}
