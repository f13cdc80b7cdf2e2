/*
 * An application service attaches one shared document listener to the document of every editor,
 * both those open when the service starts and those created later. It turns each document change
 * into a code-edited report for the active model provider. Paste handlers announce an edit
 * beforehand, through setCodeEditingAction or the AI listener object. The next change of any
 * listened document consumes both announcements, so an announcement must come right before the
 * edit it labels.
 */
package com.android.studio.ml.metrics

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeReportEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.util.Key

/**
 * Counts the characters every edit of an editor's document adds and removes, attributes the edit to the
 * action that announced it ([setCodeEditingAction], [AiCodeEditingActionListener]) or else to typing (one
 * character) or an unknown source, and tells the active model provider's code-edited listener.
 */
@Service(Service.Level.APP)
class SmlCodeEditedMetricsService : Disposable {
  /**
   * Cleared by the next document change, even when an AI chat paste takes precedence as that
   * change's source.
   */
  @Volatile private var pending: CodeEditingAction? = null

  private val documentListener =
    object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = onDocumentChanged(event)
    }

  init {
    // Open editors are covered here and later ones by the factory listener, which is removed when
    // this service, its parent disposable, is disposed.
    EditorFactory.getInstance().allEditors.forEach { listen(it.document) }
    EditorFactory.getInstance()
      .addEditorFactoryListener(
        object : EditorFactoryListener {
          override fun editorCreated(event: EditorFactoryEvent) = listen(event.editor.document)
        },
        this,
      )
  }

  /** The next edit is attributed to [action]. */
  fun setCodeEditingAction(action: CodeEditingAction) {
    pending = action
  }

  private fun listen(document: Document) {
    // Several editors can share one document, and this flag keeps the listener from being added
    // twice, which would report every edit twice.
    if (document.getUserData(LISTENED) == true) return
    document.putUserData(LISTENED, true)
    document.addDocumentListener(documentListener)
  }

  private fun onDocumentChanged(event: DocumentEvent) {
    val action = pending.also { pending = null }
    val aiAction = AiCodeEditingActionListener.takeCodeEditingAction()
    // An AI chat paste wins over a pending action, and after those a change of exactly one
    // character counts as typing. For example, typing "a" gives 1 + 0 = 1, so TYPING, while
    // replacing one character by another gives 1 + 1 = 2, so UNKNOWN.
    val source =
      when {
        aiAction == AiCodeEditingActionListener.CodeEditingAction.PASTE_FROM_AI_CHAT ->
          SmlCodeReportEvent.Source.PASTE_FROM_CHAT
        action != null -> action.source
        event.newLength + event.oldLength == 1 -> SmlCodeReportEvent.Source.TYPING
        else -> SmlCodeReportEvent.Source.UNKNOWN
      }
    val edited = SmlCodeReportEvent.CodeEdited(event.newLength, event.oldLength, source)
    // When the provider has no listener the report is dropped, although the announcements were
    // already consumed above.
    ModelProvider.activeModelProvider().codeEditedListener?.onCodeEdited(edited)
  }

  override fun dispose() {}

  companion object {
    private val LISTENED = Key.create<Boolean>("SmlCodeEditedMetricsService.listened")

    @JvmStatic fun getInstance(): SmlCodeEditedMetricsService = service()
  }
}
