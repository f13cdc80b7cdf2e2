/*
 * Generates a documentation comment for one PSI element with the model and writes it into the
 * element's file. transform, refine and regenerate all build a model request, clean the reply into
 * a closed doc comment with extractDocComment, and insert it through an
 * ElementDocumentationInserter inside a write command on the EDT. Each result carries
 * AidaTransformData holding the project, query, inserted docstring, file context and history. A
 * later refine or regenerate reads that data back, so one of them can only follow a result this
 * class produced.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.aida.AidaBackendFlags
import com.android.studio.ml.aida.transform.AidaTransformService.AidaTransformData
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.AIDA_TRANSFORM_DATA
import com.android.studio.ml.bot.action.transform.DocumentElementAction
import com.android.studio.ml.bot.action.transform.ElementDocumentationInserter
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiNamedElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val BEGIN_DOCSTRING_MARKER = "/**"
/**
 * Also used as the model's stop sequence, so replies end before this marker and
 * truncateAndAppendEndMarker has to add it back.
 */
private const val END_DOCSTRING_MARKER = " */"
private const val DOCSTRING_FORMAT_ERROR_USER_MESSAGE = "Can't insert the model response as documentation"
private const val KDOC_MAX_OUTPUT_TOKENS = 512

class AidaDocumentTransforms(val model: Model) {
  private val logger: Logger = thisLogger()

  /**
   * A null refineQuery means regenerate: the stored query and history are reused unchanged. A
   * non-null query extends the history with the previous exchange first.
   */
  suspend fun refine(
    refineQuery: String?,
    previousResult: TransformResult,
    request: TransformRequest.DocumentElement,
  ): TransformResult {
    val (project, currentQuery: String, currentHistory: Prompt?) =
      getCurrentParams(previousResult, refineQuery)

    // Fails with IllegalArgumentException if the element behind the target pointer no longer
    // exists; first() below throws when the request has no file contexts.
    val selectedCode = requireNotNull(readAction { request.target.element?.text })
    val fileContext = request.fileContexts.first()
    val elementName =
      readAction { (request.target.element as? PsiNamedElement)?.name }
    val generatedDocstring =
      generateDocumentationResponse(
        model,
        fileContext.lang,
        fileContext.file,
        selectedCode,
        currentQuery,
        currentHistory,
        project,
        elementName,
      )

    // Regenerating from a result with count 2 gives 3, while any refine resets the count to 0.
    return createAidaDocumentCodeResult(
      project = project,
      userQuery = currentQuery,
      displayQuery = currentQuery,
      fileContext = fileContext,
      request = request,
      generatedDocstring = generatedDocstring.text,
      history = currentHistory,
      regenerationCount = if (refineQuery == null) previousResult.regenerationCount + 1 else 0,
      metadata = generatedDocstring.metadata,
    )
  }

  /**
   * Returns the project, the query to send and the history to send, in that order, for refine to
   * destructure.
   */
  private fun getCurrentParams(
    previousResult: TransformResult,
    refineQuery: String?,
  ): Triple<Project, String, Prompt?> {
    val data = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_DATA))

    val currentHistory =
      if (refineQuery == null) {
        data.history
      } else {
        // Records the previous turn as the stored user query followed by the inserted docstring,
        // placed after any older history.
        PromptBuilderImpl(data.project)
          .apply {
            data.history?.let { addAll(it) }
            userMessage { text(data.userQuery, emptyList()) }
            modelMessage { code(data.generatedContent, data.fileContext.lang, emptyList()) }
          }
          .build()
          .also {
            // Fails if any message in the history used files as context while context sharing is
            // off for the project.
            if (
              it.messages.any { message ->
                message.chunks.any { it.filesUsed.isNotEmpty() } ||
                  (message is Prompt.ContextMessage && message.files.isNotEmpty())
              } &&
                !(StudioBot.getInstance().isContextAllowed(data.project))
            ) {
              throw IllegalStateException(
                "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
              )
            }
          }
      }
    // With a refine query, it replaces the stored query; otherwise the stored query is sent again.
    return Triple(data.project, refineQuery ?: data.userQuery, currentHistory)
  }

  suspend fun regenerate(
    previousResult: TransformResult,
    originalRequest: TransformRequest.DocumentElement,
  ): TransformResult {
    return refine(null, previousResult, originalRequest)
  }

  suspend fun transform(request: TransformRequest.DocumentElement, project: Project): TransformResult {
    val fileContext = request.fileContexts.first()
    val selectedCode = requireNotNull(readAction { request.target.element?.text })
    // Set inside the read action below, so that the element is read only once under the lock.
    var elementName: String? = null

    // Falls back to "Document element" when DocumentElementAction.getPrompt gives null.
    val prompt =
      readAction {
        val element = request.target.element
        elementName = (element as? PsiNamedElement)?.name
        DocumentElementAction.getPrompt(element)
      }
        ?: "Document element"

    val generatedDocstring =
      generateDocumentationResponse(
        model,
        fileContext.lang,
        fileContext.file,
        selectedCode,
        prompt,
        project = project,
        elementName = elementName,
      )

    // The label shown to the user may differ from the prompt sent to the model.
    val displayQuery =
      requireNotNull(readAction { DocumentElementAction.getDisplayQuery(request.target.element) })

    return createAidaDocumentCodeResult(
      project,
      prompt,
      displayQuery,
      fileContext,
      request,
      generatedDocstring.text,
      metadata = generatedDocstring.metadata,
    )
  }

  /**
   * Inserts the docstring first; the stored generatedContent is the extracted docstring, which a
   * later refine replays as the model's previous answer.
   */
  private suspend fun createAidaDocumentCodeResult(
    project: Project,
    userQuery: String,
    displayQuery: String,
    fileContext: FileContext,
    request: TransformRequest.DocumentElement,
    generatedDocstring: String,
    history: Prompt? = null,
    regenerationCount: Int = 0,
    metadata: Map<String, Any?>,
  ): TransformResult {
    val modifiedFiles =
      applyTransform(project, request = request, response = generatedDocstring, fileContext, metadata)
    return TransformResult(
        originalRequest = request,
        displayQuery = displayQuery,
        modifiedFiles = modifiedFiles,
        regenerationCount = regenerationCount,
        metadata = metadata,
      )
      .apply {
        putUserData(
          AIDA_TRANSFORM_DATA,
          AidaTransformData(
            project,
            userQuery,
            generatedContent = generatedDocstring,
            fileContext = fileContext,
            history,
          ),
        )
      }
  }

  /**
   * Sends the whole file plus the selected element text, with output capped at
   * KDOC_MAX_OUTPUT_TOKENS and cut at the closing marker. Only the first candidate is used. Throws
   * EmptyResponse when there are no candidates and InvalidFormat when no doc comment can be
   * extracted.
   */
  private suspend fun generateDocumentationResponse(
    model: Model,
    mimeType: MimeType,
    file: VirtualFile,
    selectedCode: String,
    userQuery: String,
    generationHistory: Prompt? = null,
    project: Project,
    elementName: String?,
  ): Content.TextContent {
    val relativePath = AidaTransformService.relativePathOrFileName(file, project)

    val config =
      GenerationConfig(
        candidateCount = AidaBackendFlags.generationCandidateCount(),
        maxOutputTokens = KDOC_MAX_OUTPUT_TOKENS,
        stopSequences = listOf(END_DOCSTRING_MARKER),
      )
    val fileWithSelection =
      FileWithSelection(
        full = file.readText(),
        selected = selectedCode,
        path = relativePath,
        mimeType = mimeType,
      )
    val content =
      model.generateCode(
        userQuery,
        fileWithSelection,
        mimeType,
        config = config,
        history = generationHistory,
      )

    // A model that returns no candidates yields an empty list here.
    val firstContent =
      content.firstOrNull()
        ?: run {
          logger.warn("Empty response from the model")
          throw TransformError.EmptyResponse()
        }
    val metadata = (firstContent as Content.TextContent).metadata
    val result = firstContent.text.extractDocComment(elementName)
      ?: run {
        logger.warn("Can't extract docstring from model output: ${firstContent.text}")
        // The SML metadata travels with the error, with SmlMetadata.NONE when the key is absent or
        // of another type.
        throw TransformError.InvalidFormat(
          metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE
        )
      }
    return Content.TextContent(text = result, metadata = metadata)
  }

  private suspend fun applyTransform(
    project: Project,
    request: TransformRequest.DocumentElement,
    response: String,
    fileContext: FileContext,
    metadata: Map<String, Any?>,
  ): List<ModifiedFile.EditedFile> {
    // The element is resolved again because the pointer may have lost it since generation.
    val psiElement = requireNotNull(readAction { request.target.element }) {
      "Smart pointer had no element!"
    }
    // Both a language with no mime type and a mime type with no registered inserter end in the
    // IllegalStateException.
    val mimeType = MimeType.fromLanguage(psiElement.language)
    val elementDocumentationInserter =
      mimeType?.let {
        ElementDocumentationInserter.getInstance(it)
      } ?: throw IllegalStateException("ElementDocumentationInserter not available")
    // A write command must run on the EDT, and it groups the insertion as one undoable edit.
    withContext(Dispatchers.EDT) {
      WriteCommandAction.writeCommandAction(project, psiElement.containingFile).run<Exception> {
        try {
          // Insert the generated docstring
          elementDocumentationInserter.insertOrReplaceDocumentation(
            psiElement,
            response,
          )
        } catch (e: Exception) {
          // Any inserter failure is logged with the raw reply and reported as InvalidFormat.
          logger.info("$DOCSTRING_FORMAT_ERROR_USER_MESSAGE:\n$response", e)
          throw TransformError.InvalidFormat(
            metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE
          )
        }
      }
    }
    // Compares the PSI file text after insertion with the virtual file text; when they match the
    // list is empty and the result has no modified files.
    return readAction {
      val newText = requireNotNull(request.target.containingFile).text

      listOf(fileContext.file).filter { it.readText() != newText }.map {
        ModifiedFile.EditedFile(it, newText)
      }
    }
  }

  companion object {
    internal fun String.extractDocComment(elementName: String?): String? {
      // Truncates text before and including first opening code block marker (```).
      // Also tries to strip out language identifier if the model puts it in the same
      // line with ```.
      val modifiedText =
        this.substringAfter("```").removePrefix("kotlin").removePrefix("java").removePrefix("\n")

      // If a doc comment is found at the beginning of the string, truncate it and
      // close it.
      if (modifiedText.startsWith(BEGIN_DOCSTRING_MARKER)) {
        return truncateAndAppendEndMarker(modifiedText)
      }

      // Otherwise the comment may come after a prefix line ("Here is documentation
      // for foo:\n/** */\nfun foo()"). The prefix is stripped unless it mentions the
      // element itself.
      if (!modifiedText.contains(BEGIN_DOCSTRING_MARKER)) return null
      // Without a name there is nothing to check the prefix against, so the reply is rejected.
      if (elementName == null) return null
      if (modifiedText.substringBefore(BEGIN_DOCSTRING_MARKER).contains(elementName)) return null
      return truncateAndAppendEndMarker(BEGIN_DOCSTRING_MARKER + modifiedText.substringAfter(BEGIN_DOCSTRING_MARKER))
    }

    // Replaces the last line with the closing marker; text without line breaks is closed in place.
    private fun truncateAndAppendEndMarker(text: String): String {
      return when (text.count { it == '\n' }) {
        0 -> "$text$END_DOCSTRING_MARKER"
        1 -> "$text\n$END_DOCSTRING_MARKER"

        else -> {
          // With two or more line breaks, the text after the last one is dropped, which also
          // removes a line cut off at the stop sequence or token limit.
          text.substringBeforeLast("\n") + "\n$END_DOCSTRING_MARKER"
        }
      }
    }
  }
}
