// Stand-in for the IntelliJ Platform's EditorFactory (host, not served): makes Swing-backed editors over real Documents.
package com.intellij.openapi.editor

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

open class EditorFactory {
  private val editors = CopyOnWriteArrayList<Editor>()
  private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

  open fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  open fun createEditor(document: Document): Editor = create(document, null, EditorKind.UNTYPED, false, null)
  open fun createEditor(document: Document, project: Project?): Editor = create(document, project, EditorKind.UNTYPED, false, null)
  open fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor = create(document, project, kind, false, null)
  open fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean, kind: EditorKind): Editor =
    create(document, project, kind, isViewer, file)
  open fun createViewer(document: Document): Editor = create(document, null, EditorKind.UNTYPED, true, null)
  open fun createViewer(document: Document, project: Project?): Editor = create(document, project, EditorKind.UNTYPED, true, null)

  private fun create(document: Document, project: Project?, kind: EditorKind, viewer: Boolean, file: VirtualFile?): Editor {
    val editor = EditorImpl(document, project, kind, viewer, file)
    if (kind == EditorKind.MAIN_EDITOR && !viewer) InlineCompletion.install(editor)
    editors += editor
    val event = EditorFactoryEvent(this, editor)
    allListeners().forEach { it.editorCreated(event) }
    return editor
  }

  open fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    val event = EditorFactoryEvent(this, editor)
    allListeners().forEach { it.editorReleased(event) }
    (editor as? EditorImpl)?.release()
  }

  open fun getEditors(document: Document): Array<Editor> = editors.filter { it.document == document }.toTypedArray()
  open fun getEditors(document: Document, project: Project?): Array<Editor> =
    editors.filter { it.document == document && (project == null || it.project == project) }.toTypedArray()
  open val allEditors: Array<Editor> get() = editors.toTypedArray()

  /** The listeners added in code and those registered at the `com.intellij.editorFactoryListener` extension point. */
  private fun allListeners(): List<EditorFactoryListener> =
    listeners + (ApplicationManager.getApplication()?.extensionArea?.takeIf { it.hasExtensionPoint(LISTENER_EP) }
      ?.getExtensionPoint<EditorFactoryListener>(LISTENER_EP)?.extensionList.orEmpty())

  open fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  companion object {
    private const val LISTENER_EP = "com.intellij.editorFactoryListener"
    private val INSTANCE by lazy { EditorFactory() }
    /**
     * One instance is made on first use and shared, not looked up as an application service the
     * way the platform's getInstance does.
     */
    @JvmStatic fun getInstance(): EditorFactory = INSTANCE
  }
}
