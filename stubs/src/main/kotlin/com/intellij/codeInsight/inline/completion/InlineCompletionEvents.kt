// Stand-in for the IntelliJ Platform's inline completion session (host, not served): the per-editor handler asks the
// first enabled provider of `com.intellij.inline.completion.provider` at the caret (Alt+\ or typing), shows the first
// variant as grey text after the caret, inserts it on Tab and drops it on Escape or a caret move; its listeners hear
// each step (shown, variant switched, changed, hidden).
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionColorTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import java.awt.Color
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractAction
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What happened to the ghost text of one completion session. */
sealed class InlineCompletionEventType {
  /** [text] of variant [variantIndex] is on screen. */
  class Show(val variantIndex: Int, val text: String) : InlineCompletionEventType()
  class VariantSwitched(val toVariantIndex: Int) : InlineCompletionEventType()
  /** The user typed over the shown variant [variantIndex]; what is left is shown next. */
  class Change(val variantIndex: Int) : InlineCompletionEventType()
  /** The ghost text is gone: inserted ([isAccepted]) or dismissed. */
  class Hide(val isAccepted: Boolean) : InlineCompletionEventType()
}

fun interface InlineCompletionEventListener : EventListener {
  fun on(event: InlineCompletionEventType)
}

/** The inline completion of one editor: its session, whose events the listeners hear through [fire]. */
class InlineCompletionHandler(private val editor: Editor) {
  private val listeners = CopyOnWriteArrayList<InlineCompletionEventListener>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val ghost = JTextArea().apply { isEditable = false; isFocusable = false; isOpaque = false; isVisible = false }
  private var job: Job? = null
  private var shown: Shown? = null

  private class Shown(val offset: Int, val provider: InlineCompletionProvider, val elements: List<InlineCompletionElement>) {
    val text = elements.joinToString("") { it.text }
  }

  /** The ghost text on screen, if any. */
  val shownText: String? get() = shown?.text

  fun addEventListener(listener: InlineCompletionEventListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun fire(event: InlineCompletionEventType) = listeners.forEach { it.on(event) }

  /** Asks the first provider that takes [event] and shows the first variant of its answer (on the EDT). */
  fun invoke(event: InlineCompletionEvent) {
    hide()
    val provider = InlineCompletionProvider.EP_NAME.extensionList.firstOrNull { it.isEnabled(event) } ?: return
    val request = event.toRequest() ?: return
    job = scope.launch {
      val elements = provider.getSuggestion(request).getVariants().firstOrNull()?.elements?.toList().orEmpty()
      if (elements.all { it.text.isEmpty() }) return@launch
      withContext(Dispatchers.EDT) { if (editor.caretModel.offset == request.endOffset) show(Shown(request.endOffset, provider, elements)) }
    }
  }

  private fun show(completion: Shown) {
    val area = editor.contentComponent as? JTextArea ?: return
    // No place yet while the editor is not laid out.
    val at = area.modelToView2D(completion.offset)?.bounds ?: Rectangle()
    ghost.text = completion.text
    ghost.font = area.font
    ghost.foreground = (completion.elements.first() as? InlineCompletionColorTextElement)?.getColor?.invoke(editor) ?: Color.GRAY
    ghost.setBounds(at.x, at.y, ghost.preferredSize.width, ghost.preferredSize.height)
    ghost.isVisible = true
    shown = completion
    fire(InlineCompletionEventType.Show(0, completion.text))
  }

  /** Inserts the ghost text at its offset and tells the provider's insert handler; false when none is shown. */
  fun accept(): Boolean {
    val completion = shown ?: return false
    ghost.isVisible = false
    shown = null
    val project = editor.project ?: return false
    WriteCommandAction.runWriteCommandAction(project) { editor.document.replaceString(completion.offset, completion.offset, completion.text) }
    val end = completion.offset + completion.text.length
    editor.caretModel.moveToOffset(end)
    fire(InlineCompletionEventType.Hide(true))
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return true
    completion.provider.insertHandler.afterInsertion(InlineCompletionInsertEnvironment(editor, file, TextRange(completion.offset, end)), completion.elements)
    return true
  }

  /** Drops the ghost text and any request still running. */
  fun hide() {
    job?.cancel()
    val completion = shown ?: return
    ghost.isVisible = false
    shown = null
    if (completion.text.isNotEmpty()) fire(InlineCompletionEventType.Hide(false))
  }

  /** Alt+\ asks, typing asks, Tab accepts, Escape and caret moves hide. */
  internal fun install(editor: EditorImpl) {
    val area = editor.contentComponent as? JTextArea ?: return
    area.add(ghost)
    fun bind(key: String, name: String, action: () -> Unit) {
      area.getInputMap().put(KeyStroke.getKeyStroke(key), name)
      area.actionMap.put(name, object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = action() })
    }
    bind("alt BACK_SLASH", "inline.completion.call") { invoke(InlineCompletionEvent.DirectCall(editor)) }
    bind("TAB", "inline.completion.insert") { if (!accept()) area.replaceSelection("\t") }
    bind("ESCAPE", "inline.completion.escape") { hide() }
    area.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        if (!e.keyChar.isISOControl() && !e.isAltDown) SwingUtilities.invokeLater { invoke(InlineCompletionEvent.DocumentChange(editor)) }
      }
    })
    area.addCaretListener { if (shown != null && it.dot != shown?.offset) hide() }
    Disposer.register(editor.disposable) { scope.cancel() }
  }
}

object InlineCompletion {
  private val HANDLER = Key.create<InlineCompletionHandler>("inline.completion.handler")

  /** The handler of [editor], made on first use. */
  @JvmStatic fun getHandler(editor: Editor): InlineCompletionHandler = synchronized(editor) {
    editor.getUserData(HANDLER) ?: InlineCompletionHandler(editor).also { editor.putUserData(HANDLER, it) }
  }

  /** Gives a file editor of the host its inline completion. */
  internal fun install(editor: EditorImpl) = getHandler(editor).install(editor)
}
