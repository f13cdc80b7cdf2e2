package com.android.studio.ml.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.readText
import org.jetbrains.annotations.VisibleForTesting

/**
 * At most this many history files are sent, counted after the request's own, AI-excluded and
 * binary files are dropped.
 */
private const val MAX_RELATED_FILES = 10

/**
 * Shared character budget across all related files, not per file.
 */
@VisibleForTesting const val MAX_RELATED_FILE_CHARS = 50000

@VisibleForTesting
val SML_INLINE_COMPLETION_PROVIDER_ID: InlineCompletionProviderID = InlineCompletionProviderID("SmlInlineCompletionProvider")

/**
 * Checks whether the line containing the request's end offset consists only of whitespace.
 */
private fun InlineCompletionRequest.isOnBlankLine(): Boolean {
  // The caret line is the one holding endOffset, so a caret at the end of a whitespace-only line
  // counts as blank.
  val lineNumber = document.getLineNumber(endOffset)
  val lineStartOffset = document.getLineStartOffset(lineNumber)
  val lineEndOffset = document.getLineEndOffset(lineNumber)
  return document.getText(TextRange.create(lineStartOffset, lineEndOffset)).isBlank()
}

private fun InlineCompletionRequest.getRelatedFileContext():
  List<SmlCodeCompletionRequest.RelatedFile> {
  val aiExcludeService = service<StudioBot>().aiExcludeService(file.project)
  // Most recent files in editor history first.
  val relatedFiles =
    EditorHistoryManager.getInstance(file.project).fileList.asReversed()
      // The file of the request itself is left out, since its content is already sent in the
      // prefix and suffix fields. AI-excluded files are never sent.
      .filterNot { it == file.virtualFile || aiExcludeService.isFileExcluded(it) }
      .filterNot { it.fileType.isBinary }
      .take(MAX_RELATED_FILES)
  // Kept as a set for per-file membership checks below.
  val openFiles = FileEditorManager.getInstance(file.project).openFiles.toSet()
  var numCharsLeft = MAX_RELATED_FILE_CHARS
  return buildList {
    for (file in relatedFiles) {
      val docContent =
        runReadAction { FileDocumentManager.getInstance().getDocument(file)?.text }
      // A file is cut to the remaining budget. With 50000 left, files of 30000 and 25000 chars
      // send 30000 and 20000, then the loop stops.
      val content = (docContent ?: file.readText()).take(numCharsLeft)
      add(
        SmlCodeCompletionRequest.RelatedFile(
          file.path,
          content,
          if (openFiles.contains(file)) {
            SmlCodeCompletionRequest.RelatedFileReason.CurrentlyOpen
          } else {
            SmlCodeCompletionRequest.RelatedFileReason.RecentlyOpened
          },
        )
      )
      // An empty file costs nothing, so the budget can only reach zero through a truncated or
      // exactly fitting file.
      numCharsLeft -= (content.length)
      // Stop once the character budget is used up.
      if (numCharsLeft == 0) {
        break
      }
    }
  }
}

internal fun InlineCompletionRequest.createSmlCompletionRequest(
  includeRelatedFiles: Boolean,
  completionRequestMetadata: Any?,
): SmlCodeCompletionRequest? {
  val mimeType = MimeType.forPsiElement(file)
  if (mimeType == null) {
    // Callers get null and send no completion request.
    logger<InlineCompletionRequest>().error("Execution should never reach this point for an unsupported language.")
    return null
  }
  val content = document.charsSequence
  // Prefix and suffix split at endOffset and together always rebuild the whole document.
  val prefix = content.take(endOffset).toString()
  val suffix = content.drop(endOffset).toString()
  // Files without a virtual file fall back to their bare name.
  val path = file.virtualFile?.path ?: file.name

  val relatedFileContext = if (includeRelatedFiles) getRelatedFileContext() else emptyList()

  return SmlCodeCompletionRequest(
    prefix = prefix,
    suffix = suffix,
    fileRelativePath = path,
    mimeType = mimeType,
    isOnEmptyLine = isOnBlankLine(),
    files = relatedFileContext,
    requestMetadata = completionRequestMetadata,
  )
}

/**
 * Checks if code completion is enabled for the given project and mime type.
 */
fun isCompletionEnabled(mimeType: MimeType, project: Project): Boolean {
  val onboarding = project.service<ActiveOnboardingProvider>()
  val instructionsShown = onboarding.shouldShowOnboarding.value
  val currentOnboardingStepRequired =
    when (project.service<ActiveOnboardingProvider>().onboardingState.value.currentState.value) {
      // Completion stays off while onboarding instructions are showing.
      OnboardingState.State.NOT_IMPLEMENTED -> !instructionsShown // Wait for onboarding.
      OnboardingState.State.ONBOARDED -> true // Onboarding is complete.
      // Must be complete to be able to show suggestions.
      else -> return false
    }
  if (!currentOnboardingStepRequired) {
    return false
  }

  val appSettings = service<StudioBotAppSettings>()
  val settingsRequired =
    appSettings.isContextSharingEnabled(project) && appSettings.isCodeCompletionEnabled()

  if (!settingsRequired) {
    return false
  }
  val localModelProvider = ModelProvider.activeModelProvider()
  if (!localModelProvider.completionModel.isSupportedLanguage(mimeType)) {
    return false
  }
  // No Ready state means no suggestions, even when everything else allows them.
  return when (localModelProvider.state) {
    is ModelProvider.State.Ready -> true
    is ModelProvider.State.MissingRequirements -> false
    is ModelProvider.State.Onboarding -> false
  }
}
