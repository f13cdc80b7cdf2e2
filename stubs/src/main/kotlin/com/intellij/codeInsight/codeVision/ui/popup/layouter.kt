// Stand-in for the IntelliJ Platform's rectangle helpers (host, not served): only the ones this plug-in calls.
package com.intellij.codeInsight.codeVision.ui.popup.layouter

import java.awt.Rectangle

val Rectangle.bottom: Int get() = y + height
val Rectangle.right: Int get() = x + width
