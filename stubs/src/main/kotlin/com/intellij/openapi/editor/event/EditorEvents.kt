// Stand-in for the IntelliJ Platform's editor events (host, not served): only the members this plug-in calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import java.util.EventListener
import java.util.EventObject

/**
 * The event's source here is the caret; the platform's is the caret's editor.
 */
class CaretEvent(val caret: Caret, val oldPosition: LogicalPosition, val newPosition: LogicalPosition) : EventObject(caret) {
  val editor: Editor get() = caret.editor
}

interface CaretListener : EventListener {
  fun caretPositionChanged(event: CaretEvent) {}
}

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor) : EventObject(factory)

interface EditorFactoryListener : EventListener {
  fun editorCreated(event: EditorFactoryEvent) {}
  fun editorReleased(event: EditorFactoryEvent) {}
}
