// Stand-in for the IntelliJ Platform's editor colour schemes (host, not served): only the members this plug-in calls.
package com.intellij.openapi.editor.colors

import java.awt.Color
import javax.swing.UIManager

interface EditorColorsScheme {
  val name: String
  val defaultForeground: Color
  val defaultBackground: Color
}

open class EditorColorsManager {
  /** The scheme follows the Swing look and feel's text colours. */
  open val globalScheme: EditorColorsScheme = object : EditorColorsScheme {
    override val name get() = "Default"
    override val defaultForeground: Color get() = UIManager.getColor("TextArea.foreground") ?: Color.BLACK
    override val defaultBackground: Color get() = UIManager.getColor("TextArea.background") ?: Color.WHITE
  }

  companion object {
    private val INSTANCE by lazy { EditorColorsManager() }
    @JvmStatic fun getInstance(): EditorColorsManager = INSTANCE
  }
}
