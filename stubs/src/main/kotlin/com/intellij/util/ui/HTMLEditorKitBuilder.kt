// Stand-in for the IntelliJ Platform's HTMLEditorKitBuilder (host, not served): only simple().
package com.intellij.util.ui

import javax.swing.text.html.HTMLEditorKit

object HTMLEditorKitBuilder {
  /** A kit with its own style sheet, so styling one pane does not restyle every other. */
  @JvmStatic fun simple(): HTMLEditorKit = object : HTMLEditorKit() {
    private val sheet = javax.swing.text.html.StyleSheet().apply { addStyleSheet(HTMLEditorKit().styleSheet) }
    override fun getStyleSheet() = sheet
  }
}
