/*
 * Stops recitation tracking for an editor when it is released, unless the project is gone, the
 * editor is a diff view, or the factory still lists more than one editor for the same document.
 */
package com.google.tools.intellij.aiplugin.recitation

import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener

class RecitationTrackingEditorFactoryListener : EditorFactoryListener {
    override fun editorReleased(event: EditorFactoryEvent) {
        val project = event.editor.project
        if (project == null || project.isDisposed) {
            return
        }
        if (isDiffViewEditor(event) || isFileStillOpenInAnotherEditor(event)) {
            return
        }
        val recitationTrackingService = RecitationTrackingService.getInstance(project)
        recitationTrackingService.stopTracking(event.editor)
    }

    private fun isFileStillOpenInAnotherEditor(event: EditorFactoryEvent): Boolean {
        // Editors are counted per document, so any other editor showing the same document keeps
        // tracking alive.
        return event.factory.getEditors(event.editor.document).size > 1
    }

    private fun isDiffViewEditor(event: EditorFactoryEvent): Boolean {
        return event.editor.editorKind == EditorKind.DIFF
    }
}
