/*
 * Shows a gutter icon on the caret line when the caret sits inside a prompt citation recorded for
 * the editor's file. render checks the project and an experiment flag, then updateGutterRenderer
 * clears earlier icons, reads the cached citations for the file path from
 * RecitationTrackingService, keeps those whose document range contains the caret offset, and joins
 * their details into one HTML tooltip. Adding and removing icons are tied together by the renderer
 * type: removeLineHighlighter deletes exactly the highlighters whose gutter renderer is a
 * RecitationGutterActionIconRenderer.
 */
package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.Citation
import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.google.cloud.tools.intellij.experimentation.FlagType
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.recitation.RecitationTrackingService.CitationInstance
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.TextAttributes
import kotlin.math.min

@Service
class RecitationGutterService {
    /**
     * Both early returns leave existing highlighters untouched, because removal happens only in
     * updateGutterRenderer, so an icon drawn earlier stays until the next successful call.
     */
    fun render(editor: Editor) {
        val project = editor.project
        if (project == null || project.isDisposed) {
            return
        }
        if (!promptCitationsEnabled()) {
            return
        }
        updateGutterRenderer(editor)
    }

    /**
     * The flag's default is false, so without a value from ExperimentationFlagsService no icons
     * are drawn.
     */
    fun promptCitationsEnabled(): Boolean {
        return service<ExperimentationFlagsService>().getValue(enablePromptRecitationCheckFlag)
    }

    private fun updateGutterRenderer(editor: Editor) {
        // Removal comes before every early return below, so an empty document, a missing project
        // or a file without a path ends up with no icon rather than a stale one.
        removeLineHighlighter(editor)
        if (editor.document.textLength <= 0) {
            return
        }
        val project = editor.project ?: return
        val filePath = editor.virtualFile?.path ?: return

        val recitationTrackingService = RecitationTrackingService.getInstance(project)
        val promptCitations =
            recitationTrackingService.getPromptCitationsFromCache(filePath)
        // The icon is placed on the caret's logical line, while the match test below uses the
        // caret's character offset.
        val currentCaretLine = editor.caretModel.logicalPosition.line
        var tooltip = ""
        var currentPromptCitations = mutableListOf<CitationInstance>()
        for (promptCitation in promptCitations) {
            // Every citation containing the caret adds its own tooltip section, so overlapping
            // citations share one icon.
            if (isCurrentLineInsideCitation(editor.caretModel.offset, promptCitation)) {
                tooltip += createTooltipText(editor, promptCitation)
                currentPromptCitations.add(promptCitation)
            }
        }
        if (currentPromptCitations.isNotEmpty()) {
            // The product name is added once, after all citation entries.
            tooltip += "<br>${SmlIjBundle.message("aiplugin.product.name")}"
            addLineHighlighter(editor, currentCaretLine, tooltip, currentPromptCitations)
        }
    }

    private fun isCurrentLineInsideCitation(
        caretOffset: Int,
        promptCitationDisplay: CitationInstance
    ): Boolean = promptCitationDisplay.rangeInDocument.contains(caretOffset)

    private fun createTooltipText(editor: Editor, promptCitation: CitationInstance): String {
        val citationStartLine = editor.document.getLineNumber(promptCitation.rangeInDocument.startOffset)
        val citationStartOffset = promptCitation.rangeInDocument.startOffset -
                editor.document.getLineStartOffset(citationStartLine)
        val cappedEndOffset = min(promptCitation.rangeInDocument.endOffset, editor.document.textLength)
        val citationEndLine = editor.document.getLineNumber(cappedEndOffset - 1)
        val citationEndOffset = (cappedEndOffset - 1) -
                editor.document.getLineStartOffset(citationEndLine)
        val uri = getPromptCitationRepositoryUrl(promptCitation.citation)
        return SmlIjBundle.message(
            "ai.plugin.settings.prompt.recitation.tooltip",
            citationStartLine + 1,
            citationStartOffset,
            citationEndLine + 1,
            citationEndOffset,
            if (uri.isEmpty()) "" else "<a href=\"${uri}\">${uri}</a>",
            getPromptCitationFilepath(promptCitation.citation)
        )
    }

    private fun addLineHighlighter(
        editor: Editor,
        currentCaretLine: Int,
        tooltip: String,
        currentPromptCitations: MutableList<CitationInstance>,
    ) {
        val renderer = RecitationGutterActionIconRenderer(tooltip, currentPromptCitations)
        // Plain TextAttributes mean the highlighter only carries the gutter icon; the layer sits
        // one above selection.
        val highlighter = editor.markupModel.addLineHighlighter(
            currentCaretLine, HighlighterLayer.SELECTION + 1, TextAttributes()
        )
        highlighter.gutterIconRenderer = renderer
    }

    private fun removeLineHighlighter(editor: Editor) {
        editor.markupModel.allHighlighters
            .filter { highlighter -> highlighter.gutterIconRenderer is RecitationGutterActionIconRenderer }
            .forEach { highlighter -> editor.markupModel.removeHighlighter(highlighter) }
    }

    /**
     * Web citations reach the else branch and throw, so only prompt citations may be passed here.
     */
    private fun getPromptCitationRepositoryUrl(citation: Citation) = when (citation) {
        is Citation.LocalFile -> ""
        is Citation.RemoteRepository -> citation.repositoryUrl
        else -> throw RuntimeException("Invalid type of Citation")
    }

    private fun getPromptCitationFilepath(citation: Citation) = when (citation) {
        is Citation.LocalFile -> citation.filePath
        is Citation.RemoteRepository -> citation.filePath
        else -> throw RuntimeException("Invalid type of Citation")
    }

    companion object {
        val enablePromptRecitationCheckFlag =
            ExperimentFlag("DuetAiProcessors__enable_prompt_recitations_check", false, FlagType.BOOLEAN)
    }
}
