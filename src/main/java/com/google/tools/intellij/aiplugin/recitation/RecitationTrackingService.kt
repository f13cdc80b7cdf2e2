package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.Citation
import com.google.api.services.cloudcode_pa.v1internal.model.Suggestion
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the suggestions the user accepted per file, logs their citations, finds where their prompt citations now lie in
 * the file's text and has the file's editors mark them ([RecitationGutterService]) as the caret moves.
 */
@Service(Service.Level.PROJECT)
class RecitationTrackingService(private val project: Project) {
  companion object {
    @JvmStatic fun getInstance(project: Project): RecitationTrackingService = project.service()

    private val CARET_LISTENER = Key.create<CaretListener>("RecitationTrackingService.caretListener")
  }

  /** A cited [citation] found at [rangeInDocument] of the file's current text. */
  data class CitationInstance(val rangeInDocument: TextRange, val citation: Citation)

  private val accepted = ConcurrentHashMap<String, CopyOnWriteArrayList<AcceptedSuggestion>>()

  fun addAcceptedSuggestion(file: VirtualFile, suggestion: Suggestion?) = addAcceptedSuggestion(file.path, suggestion)

  fun addAcceptedSuggestion(filePath: String, suggestion: Suggestion?) {
    val content = suggestion?.content ?: return
    add(filePath, AcceptedSuggestion(content, suggestion.citations.orEmpty().toMutableList(), suggestion.promptCitations.orEmpty().toMutableList()))
  }

  fun addAcceptedSuggestion(file: VirtualFile, suggestion: AcceptedSuggestion) = add(file.path, suggestion)

  private fun add(filePath: String, suggestion: AcceptedSuggestion) {
    accepted.computeIfAbsent(filePath) { CopyOnWriteArrayList() }.add(suggestion)
    val cited = RecitationUtils.buildCitationsList(suggestion.citations) + RecitationUtils.buildPromptCitationsList(suggestion.promptCitations)
    if (cited.isNotEmpty()) RecitationLogService.getInstance().logCitations(suggestion.suggestedCode, cited, filePath.substringAfterLast('/'))
    // The file's editors mark the prompt citations under the caret from now on.
    ApplicationManager.getApplication().invokeLater {
      EditorFactory.getInstance().allEditors.filter { it.project == project && it.virtualFile?.path == filePath }.forEach(::startTracking)
    }
  }

  private fun startTracking(editor: Editor) {
    if (editor.getUserData(CARET_LISTENER) == null) {
      val listener = object : CaretListener {
        override fun caretPositionChanged(event: CaretEvent) = service<RecitationGutterService>().render(editor)
      }
      editor.caretModel.addCaretListener(listener)
      editor.putUserData(CARET_LISTENER, listener)
    }
    service<RecitationGutterService>().render(editor)
  }

  /** The prompt citations of the accepted suggestions of [filePath] whose code is still in the file. */
  fun getPromptCitationsFromCache(filePath: String): Iterable<CitationInstance> {
    val suggestions = accepted[filePath] ?: return emptyList()
    val file = VirtualFileManager.getInstance().findFileByUrl("file://$filePath") ?: return emptyList()
    val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return emptyList()
    return suggestions.flatMap { s ->
      // Wherever the accepted code stands now.
      Regex.fromLiteral(s.suggestedCode).findAll(text).toList().flatMap { found ->
        val at = found.range.first
        RecitationUtils.buildPromptCitationsList(s.promptCitations).map {
          CitationInstance(TextRange(at + it.range.startOffset, (at + it.range.endOffset).coerceAtMost(text.length)), it)
        }
      }
    }
  }

  /** Forgets the accepted suggestions of the file [editor] showed, and stops marking their citations there. */
  fun stopTracking(editor: Editor) {
    editor.getUserData(CARET_LISTENER)?.let { editor.caretModel.removeCaretListener(it) }
    editor.putUserData(CARET_LISTENER, null)
    val path = editor.virtualFile?.path ?: FileDocumentManager.getInstance().getFile(editor.document)?.path ?: return
    accepted.remove(path)
  }
}
