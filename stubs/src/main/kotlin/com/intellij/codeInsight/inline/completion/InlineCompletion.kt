// Stand-in for the IntelliJ Platform's inline completion API (host, not served): only the members this plug-in calls.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import java.awt.Color
import javax.swing.JComponent
import javax.swing.UIManager
import kotlin.time.Duration
import kotlinx.coroutines.delay

data class InlineCompletionProviderID(val id: String)

/** What asked for a completion. */
interface InlineCompletionEvent {
  fun toRequest(): InlineCompletionRequest?

  /** The user asked for a completion at the caret. */
  class DirectCall(val editor: Editor) : InlineCompletionEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
  }

  /** The user typed in the editor. */
  class DocumentChange(val editor: Editor) : InlineCompletionEvent {
    override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
  }
}

private fun requestAtCaret(event: InlineCompletionEvent, editor: Editor): InlineCompletionRequest? {
  val project = editor.project ?: return null
  val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
  val offset = editor.caretModel.offset
  return InlineCompletionRequest(event, file, editor, editor.document, offset, offset)
}

data class InlineCompletionRequest(
  val event: InlineCompletionEvent,
  val file: PsiFile,
  val editor: Editor,
  val document: Document,
  val startOffset: Int,
  val endOffset: Int,
)

interface InlineCompletionProviderPresentation {
  fun getTooltip(project: Project?): JComponent
}

class InlineCompletionInsertEnvironment(val editor: Editor, val file: PsiFile, val insertedRange: TextRange)

interface InlineCompletionInsertHandler {
  fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>)
}

open class DefaultInlineCompletionInsertHandler : InlineCompletionInsertHandler {
  override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {}
}

interface InlineCompletionProvider {
  val id: InlineCompletionProviderID
  val insertHandler: InlineCompletionInsertHandler get() = DefaultInlineCompletionInsertHandler()
  val providerPresentation: InlineCompletionProviderPresentation
  suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion
  fun isEnabled(event: InlineCompletionEvent): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<InlineCompletionProvider>("com.intellij.inline.completion.provider")
  }
}

/** Waits [getDebounceDelay] before asking for the suggestion. */
abstract class DebouncedInlineCompletionProvider : InlineCompletionProvider {
  abstract suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration
  abstract suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion

  override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
    delay(getDebounceDelay(request))
    return getSuggestionDebounced(request)
  }
}

object InlineCompletionFontUtils {
  /** Grey text: halfway between the editor's text and background colours. */
  fun color(editor: Editor): Color {
    val fg = editor.contentComponent.foreground ?: UIManager.getColor("TextArea.foreground") ?: Color.BLACK
    val bg = editor.contentComponent.background ?: UIManager.getColor("TextArea.background") ?: Color.WHITE
    // Each channel is the integer mean of foreground and background, so black on white gives (127,
    // 127, 127); the platform instead reads this colour from the editor's colour scheme.
    return Color((fg.red + bg.red) / 2, (fg.green + bg.green) / 2, (fg.blue + bg.blue) / 2)
  }
}
