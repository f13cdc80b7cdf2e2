// Stand-in for the IntelliJ Platform's LayeredLexerEditorHighlighter (host, not served): holds the highlighter and scheme it is given.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighter

open class LayeredLexerEditorHighlighter(val syntaxHighlighter: SyntaxHighlighter, override val scheme: EditorColorsScheme) :
  EditorHighlighter
