// Stand-in for the IntelliJ Platform's StatusText (host, not served): the text a component shows while it is empty.
package com.intellij.util.ui

import java.awt.Component

open class StatusText(private val owner: Component? = null) {
  var text: String = ""
    set(value) {
      field = value
      owner?.repaint()
    }
}
