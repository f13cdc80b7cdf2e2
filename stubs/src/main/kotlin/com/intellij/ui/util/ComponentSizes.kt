// Stand-in for the IntelliJ Platform's component size extension properties (host, not served).
package com.intellij.ui.util

import java.awt.Component
import java.awt.Dimension

var Component.preferredWidth: Int
  get() = preferredSize.width
  set(value) { preferredSize = Dimension(value, preferredSize.height) }

var Component.preferredHeight: Int
  get() = preferredSize.height
  set(value) { preferredSize = Dimension(preferredSize.width, value) }
