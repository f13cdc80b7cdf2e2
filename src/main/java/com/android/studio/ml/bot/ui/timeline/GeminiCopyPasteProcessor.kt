package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.action.CodeInsertionUtils
import com.android.studio.ml.bot.parse.CodeFixer
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.studio.ml.metrics.CodeEditingAction
import com.android.studio.ml.metrics.SmlCodeEditedMetricsService
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.studio.ml.util.CitationUtils
import com.android.studio.ml.util.getSafeCoroutineScope
import com.android.tools.idea.studiobot.AcceptedCitations
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.google.common.annotations.VisibleForTesting
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.datatransfer.Transferable

/**
 * Detects and handles copy-paste operations for code content between an AI code chat and a local file.
 *
 * ### Features
 *
 * - Applies the language's code fixer to code pasted into a file of the same language.
 * - Supports citation-aware pasting to maintain code provenance.
 */
class GeminiCopyPasteProcessor : CopyPastePostProcessor<CodeChunkTransferableData>() {

  /** Documents don't need to be committed before this processor runs */
  override fun requiresAllDocumentsToBeCommitted(editor: Editor, project: Project): Boolean {
    // Because this returns false, documents may be uncommitted here, which is why
    // processTransferableData commits the document itself.
    return false
  }

  /** Extracts all the necessary information about the code that we copy from the chat window */
  override fun collectTransferableData(
    file: PsiFile,
    editor: Editor,
    startOffsets: IntArray,
    endOffsets: IntArray,
  ): List<CodeChunkTransferableData> {
    // A file without a virtual file yields no transferable data.
    val codeChunk = getOriginalCodeChunk(file.virtualFile ?: return emptyList())
    if (codeChunk != null) {
      logCopyAction(codeChunk.language, codeChunk.metadata)
      val baseTransferableData = CodeChunkTransferableData.forCodeChunk(codeChunk)

      val acceptedCitations = buildAcceptedCitationsList(codeChunk, startOffsets, endOffsets)

      // Data is attached only when it has a use later: a fixer exists for the language, or some
      // copied range holds accepted citations.
      if (getCodeFixer(baseTransferableData?.originalLanguage) != null || acceptedCitations.isNotEmpty()) {
        // Only the language and citations are carried, not the base data object.
        val data =
          CodeChunkTransferableData(
            originalLanguage = baseTransferableData?.originalLanguage,
            acceptedCitations = acceptedCitations,
          )
        return listOf(data)
      }
    }
    return emptyList()
  }

  /**
   * Determines if the data in the clipboard is from AI chat Code. Returns an empty list if this is
   * not a clipboard paste from AI chat Code.
   */
  override fun extractTransferableData(
    content: Transferable
  ): List<CodeChunkTransferableData> {
    // Any failure reading the clipboard falls through and is treated as a regular paste.
    try {
      // A supported data flavor means the content was copied from the chat window
      if (content.isDataFlavorSupported(CodeChunkTransferableData.FLAVOR)) {
        // Both metrics services record the paste from chat.
        SmlCodeEditedMetricsService.getInstance()
          .setCodeEditingAction(CodeEditingAction.PasteFromChat)
        AiCodeEditingActionListener.setCodeEditingAction(AiCodeEditingActionListener.CodeEditingAction.PASTE_FROM_AI_CHAT)
        val clipboardContent = content.getTransferData(CodeChunkTransferableData.FLAVOR) as CodeChunkTransferableData
        return listOf(clipboardContent)
      }
    } catch (exception: Exception) {
      // Control-flow exceptions must propagate, not be swallowed with other failures.
      if (exception is ControlFlowException) {
        throw exception
      }
    }
    // Otherwise this is a regular user paste
    SmlCodeEditedMetricsService.getInstance().setCodeEditingAction(CodeEditingAction.UserPaste)
    return emptyList()
  }

  /**
   * Performs actions on the snippet in the local file pasted from Code which is in the current
   * programming language.
   */
  override fun processTransferableData(
    project: Project,
    editor: Editor,
    bounds: RangeMarker,
    caretOffset: Int,
    indented: Ref<in Boolean>,
    values: MutableList<out CodeChunkTransferableData>,
  ) {
    // Skip processing while indexes are being updated
    if (DumbService.getInstance(project).isDumb) {
      return
    }
    // Values hold a single element, produced by the copy action
    val data = values.single()

    // Citations are registered before the fixer checks, so they are kept even when no fixer or
    // language match applies.
    for (acceptedCitation in data.acceptedCitations) {
      ModelProvider.activeModelProvider()
        .citationHandler
        .registerCitationsInFile(
          project,
          acceptedCitation.text,
          acceptedCitation.citations,
          editor.virtualFile ?: continue,
        )
    }

    // Stops when there is no fixer, no source language, or no IDE language for it.
    val fixer = getCodeFixer(data.originalLanguage) ?: return
    val ideLanguage = ideLanguage(data.originalLanguage ?: return) ?: return

    val document = editor.document
    // The PSI must reflect the pasted text before the file and the pasted elements are looked up.
    PsiDocumentManager.getInstance(project).commitDocument(document)

    val psiPastedFile =
      PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return
    // Fixers run only when the target file's language matches the copied code's language.
    if (psiPastedFile.language != ideLanguage) return
    // Bounds become invalid if the pasted range has been removed.
    if (!bounds.isValid) return

    // A smart pointer survives edits made before the background job runs.
    val pastedFile = CodeInsertionUtils.createSmartPointer(psiPastedFile)

    // Apply the fixers off the edt thread
    getSafeCoroutineScope(project).launch(Dispatchers.IO) {
      // If the file pointer is invalidated before this runs, we bail
      val pastedElements =
        readAction {
          // Elements are read under a read action and held as pointers, since the document can
          // change before fixUp.
          pastedFile.element?.let { file ->
            CodeInsertionUtils.elementsInRange(file, bounds.textRange)
              .map { CodeInsertionUtils.createSmartPointer(it) }
          }
        } ?: return@launch
      fixer.fixUp(project, pastedFile, pastedElements)
    }
  }

  /** Report the user's copy action and report it to analytics if opted in */
  private fun logCopyAction(language: MimeType?, metadata: SmlMetadata?) {
    val action =
      ChatBotEvent.ActionInvoked(
        metadata = metadata ?: SmlMetadata.NONE,
        action = ChatBotEvent.FollowUpAction.COPY_MANUAL,
        language = language,
      )
    MetricsReporter.getInstance().logChatBotEvent(action)
    // The local metric is always logged; the client event is reported only with analytics opt-in.
    if (isAnalyticsOptedIn()) {
      ModelProvider.activeModelProvider().reportClientEvent(action)
    }
  }

  /**
   * Builds and returns the list of citations that were accepted within the copied ranges
   *
   * @param codeChunk the source of the copied code and its citations
   * @param startOffsets starting offsets of every range copied
   * @param endOffsets ending offsets of every range copied (non-inclusive)
   */
  @VisibleForTesting
  fun buildAcceptedCitationsList(
    codeChunk: CodeChunk,
    startOffsets: IntArray,
    endOffsets: IntArray,
  ): List<AcceptedCitations> {
    // One entry per copied range; ranges without accepted citations are dropped. endOffsets must
    // be at least as long as startOffsets, e.g. offsets 10 and 25 give TextRange(10, 25).
    return startOffsets
      .indices
      .mapNotNull {
        CitationUtils.getAcceptedCitationsForRange(
          chunkText = codeChunk.text,
          citations = codeChunk.citations,
          copyRange = TextRange(startOffsets[it], endOffsets[it]),
        )
      }
  }
}

/** Returns the [CodeFixer]  from the given [language], if one is found. */
private fun getCodeFixer(language: MimeType?): CodeFixer? {
  // A null language gives no fixer.
  return language?.let { CodeFixer.getInstance(it) }
}
