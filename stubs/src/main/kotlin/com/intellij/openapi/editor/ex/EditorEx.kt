// Stand-in for the IntelliJ Platform's EditorEx and FocusChangeListener (host, not served): only the members this plug-in calls.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.EditorHighlighter

interface EditorEx : Editor {
  val highlighter: EditorHighlighter?
  fun setHighlighter(highlighter: EditorHighlighter)
  fun addFocusListener(listener: FocusChangeListener)
}

interface FocusChangeListener {
  fun focusGained(editor: Editor) {}
  fun focusLost(editor: Editor) {}
}
