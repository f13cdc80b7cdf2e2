// Stand-in for the IntelliJ Platform's inline completion elements (host, not served): only the members this plug-in calls.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.openapi.editor.Editor
import java.awt.Color

interface InlineCompletionElement {
  val text: String
}

class InlineCompletionColorTextElement(override val text: String, val getColor: (Editor) -> Color) : InlineCompletionElement
