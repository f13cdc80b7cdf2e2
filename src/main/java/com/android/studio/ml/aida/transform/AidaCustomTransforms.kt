package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest.CustomTransform
import com.android.studio.ml.TransformResult
import com.android.studio.ml.aida.AidaBackendFlags
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.AIDA_TRANSFORM_DATA
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

private const val TAKE_LINES_BEFORE_CURSOR = 4
private const val TAKE_LINES_AFTER_CURSOR = 4

/**
 * The AIDA backend for custom transforms, which perform one-off transformations on a single file
 * specified by a user-provided natural language query, whole file content and optional user
 * selection.
 *
 * @param model - AIDA model used to process requests.
 */
class AidaCustomTransforms(val model: Model) {
  private val logger: Logger = thisLogger()

  /** Provide newly generated content in response to a user refine request */
  suspend fun refine(
    refineQuery: String,
    previousResult: TransformResult,
    request: CustomTransform,
  ): TransformResult {
    // Only results built by transformCode carry this data; any other result throws here.
    val data = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_DATA))
    val project = data.project
    val existingPrompt = data.history

    // The unified diff presented to the user should be treated as the model
    // response, since the next generation should be based on the transformed
    // code, and not the code as it was at the start of requesting a
    // transform.
    val builder = PromptBuilderImpl(project)
    if (existingPrompt != null) {
      // If we already have a conversation history for this transform, we
      // should reuse as much of that history as possible.
      builder.addAll(existingPrompt)
    }
    builder.userMessage { text(data.userQuery) }
    // The diff stands in for the model's turn, so the next request builds on the transformed code.
    builder.modelMessage { code(data.generatedContent, MimeType.DIFF) }

    val prompt = builder.build()
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.isNotEmpty())
      }

    // Files can come from earlier turns in the history, so this check runs on the fully built
    // prompt.
    if (usedAnyFiles && !StudioBot.getInstance().isContextAllowed(project)) {
      throw IllegalStateException(
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      )
    }

    // The refine query becomes the stored user query for any later refine or regenerate.
    return transformCode(data.project, refineQuery, request, prompt)
  }

  /** Provide a newly generated result for the same given query */
  suspend fun regenerate(
    previousResult: TransformResult,
    request: CustomTransform,
  ): TransformResult {
    val data = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_DATA))
    // Regenerating reuses the previous history and query, not the rejected output, and counts one
    // more attempt.
    return transformCode(
      data.project,
      data.userQuery,
      request,
      data.history,
      /* regenerationCount= */ previousResult.regenerationCount + 1,
    )
  }

  /** The implementation of the custom transform */
  suspend fun transform(request: CustomTransform, project: Project): TransformResult {
    return transformCode(project, request.query, request)
  }

  private suspend fun transformCode(
    project: Project,
    userQuery: String,
    originalRequest: CustomTransform,
    history: Prompt? = null,
    regenerationCount: Int = 0,
  ): TransformResult {
    if (originalRequest.fileContexts.isEmpty()) {
      throw IllegalArgumentException("Transform requires at least 1 file context.")
    }
    if (originalRequest.fileContexts.size > 1) {
      logger.warn(
        "AIDA Transform backend only accepts a single file currently, ${originalRequest.fileContexts.size} files provided"
      )
    }

    // Only the first file is transformed, and any others are ignored after the warning.
    val fileContext = originalRequest.fileContexts.first()
    val generationConfig = GenerationConfig(AidaBackendFlags.generationCandidateCount())
    val fullContent = readAction { fileContext.content() }
    val selectedCode = getSelection(fileContext)
    val relativePath = AidaTransformService.relativePathOrFileName(fileContext.file, project)
    val fileWithSelection =
      FileWithSelection(fullContent, selectedCode, relativePath, fileContext.lang)
    val output =
      model.generateCode(
        userQuery = userQuery,
        file = fileWithSelection,
        language = fileContext.lang,
        config = generationConfig,
        history = history,
        diffResponses = true,
        blob = originalRequest.blob,
      )
    // Only the first candidate is used, and it must be text.
    val response =
      (output.firstOrNull() ?: throw NoSuchElementException("Model output is empty."))
        as Content.TextContent

    // This is the text generated by the model in response to the current
    // query.
    val currentGeneration = response.text
    val nextModelMessage = makeUnifiedDiff(fileContext.file, fullContent, currentGeneration)
    logger.info("custom transform response:\n$nextModelMessage")

    val modifiedFiles =
      if (fullContent == currentGeneration) {
        logger.warn("custom transform response contains no changes")
        emptyList()
      } else listOf(ModifiedFile.EditedFile(fileContext.file, currentGeneration))

    val result =
      TransformResult(
        originalRequest,
        displayQuery = userQuery,
        modifiedFiles = modifiedFiles,
        regenerationCount = regenerationCount,
        metadata = response.metadata,
      )
    result.putUserData(
      AIDA_TRANSFORM_DATA,
      AidaTransformService.AidaTransformData(
        project,
        userQuery,
        nextModelMessage,
        fileContext,
        history,
      ),
    )
    return result
  }
}

private suspend fun getSelection(fileContext: FileContext): String {
  return readAction {
    // Only the first caret is used, and this throws if the context has none.
    val caretInfo = fileContext.caretInfos.first()
    val document = requireNotNull(FileDocumentManager.getInstance().getDocument(fileContext.file))

    val lineCount = document.lineCount
    // An empty document has no lines, so lineCount - 1 would be an invalid line index.
    if (lineCount == 0) {
      return@readAction ""
    }
    var firstLine = 0
    var lastLine = 0
    if (caretInfo.selectionRange.isEmpty) {
      val currentLineNumber = document.getLineNumber(caretInfo.offset)
      firstLine = (currentLineNumber - TAKE_LINES_BEFORE_CURSOR).coerceAtLeast(0)
      lastLine = (currentLineNumber + TAKE_LINES_AFTER_CURSOR).coerceAtMost(lineCount - 1)
    } else {
      firstLine = document.getLineNumber(caretInfo.selectionRange.startOffset)
      // The end offset's line is included whole, so a selection ending at the very start of a line
      // still takes that line.
      lastLine = document.getLineNumber(caretInfo.selectionRange.endOffset)
    }
    val startOffset = document.getLineStartOffset(firstLine)
    val endOffset = document.getLineEndOffset(lastLine)
    document.getText(TextRange(startOffset, endOffset))
  }
}
