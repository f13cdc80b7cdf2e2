package com.google.tools.intellij.aiplugin.generation

import com.android.studio.ml.completion.CODE_COMPLETION_METADATA
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.project.Project
import icons.SmlIcons

/**
 * Shows the code-generation icon in the gutter on the caret's line while that line is blank, the place to generate at; a
 * click on it asks for the code.
 */
@Service(Service.Level.PROJECT)
class AiCompanionGutterEditorSupport(private val project: Project) {
  companion object {
    @JvmStatic fun getInstance(project: Project): AiCompanionGutterEditorSupport = project.service()
  }

  private object GenerateIconRenderer : GutterIconRenderer() {
    override val icon = SmlIcons.AskStudioBot
    override val tooltipText: String get() = SmlIjBundle.message("aiplugin.generation.gutter.tooltip")

    /** Asks for code generated at the caret; the answer shows as ghost text. */
    override val clickAction = object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        editor.putUserData(CODE_COMPLETION_METADATA, GenerateMetadata(isGenerateCodeRequest = true))
        InlineCompletion.getHandler(editor).invoke(InlineCompletionEvent.DirectCall(editor))
      }
    }
  }

  /** Moves the icon to the caret's line, or removes it when that line holds code. */
  fun render(editor: Editor) {
    if (project.isDisposed || editor.project != project) return
    val markup = editor.markupModel
    markup.allHighlighters.filter { it.gutterIconRenderer === GenerateIconRenderer }.forEach { markup.removeHighlighter(it) }
    val document = editor.document
    if (editor.isViewer || document.lineCount == 0) return
    val line = document.getLineNumber(editor.caretModel.offset)
    val text = document.charsSequence.subSequence(document.getLineStartOffset(line), document.getLineEndOffset(line))
    if (text.isNotBlank()) return
    markup.addLineHighlighter(line, HighlighterLayer.SELECTION + 1, null).gutterIconRenderer = GenerateIconRenderer
  }
}
