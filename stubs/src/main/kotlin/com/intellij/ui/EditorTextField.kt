// Stand-in for the IntelliJ Platform's EditorTextField (host, not served): a component that hosts an editor.
package com.intellij.ui

import com.intellij.openapi.editor.Editor
import java.awt.BorderLayout
import javax.swing.JPanel

open class EditorTextField : JPanel(BorderLayout()) {
  /** The hosted editor, null until one is set. */
  var editor: Editor? = null
    set(value) {
      field?.let { remove(it.component) }
      field = value
      value?.let { add(it.component, BorderLayout.CENTER) }
      revalidate()
    }

  companion object {
    /** True when [editor] is shown inside an editor text field rather than as a file editor. */
    @JvmStatic fun managesEditor(editor: Editor): Boolean =
      ComponentUtil.getParentOfType(EditorTextField::class.java, editor.component) != null
  }
}
