// Stand-in for the IntelliJ Platform's EditorHighlighter (host, not served).
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.colors.EditorColorsScheme

interface EditorHighlighter {
  val scheme: EditorColorsScheme
}
