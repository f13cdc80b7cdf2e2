/*
 * Collects messages in the order of the builder calls: each message call runs its block on a fresh
 * chunk collector and stores a copy of its chunks, and addAll appends an earlier prompt's messages
 * and functions. build then gathers every file the messages use, checks them all with the
 * AI-exclude service, and only after that copies the lists into a PromptImpl.
 */
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Default implementation of [PromptBuilder]. [build] refuses, with [AiExcludeException], a prompt
 * that uses files of [project] that are excluded from AI use.
 */
class PromptBuilderImpl(private val project: Project) : PromptBuilder {
  private val messages = mutableListOf<Prompt.Message>()
  private val functions = mutableListOf<Prompt.Function>()
  /**
   * AUTO until addAll is called; each addAll overwrites it, so the last prompt added decides the
   * mode.
   */
  private var functionCallingMode = Prompt.FunctionCallingMode.AUTO

  /**
   * Serves system, user and model messages alike; only userMessage's block can reach blob, as the
   * other two receive it typed as a plain MessageBuilder.
   */
  private class ChunksBuilder : PromptBuilder.UserMessageBuilder {
    val chunks = mutableListOf<Prompt.Chunk>()

    override fun text(text: String, filesUsed: Collection<VirtualFile>) {
      chunks += Prompt.TextChunk(text, filesUsed)
    }

    override fun code(code: String, language: MimeType?, filesUsed: Collection<VirtualFile>) {
      chunks += Prompt.CodeChunk(code, language, filesUsed)
    }

    override fun blob(
      data: ByteArray,
      mimeType: MimeType,
      filesUsed: Collection<VirtualFile>,
      extraData: Map<String, Any?>?,
    ) {
      chunks += Prompt.BlobChunk(data, mimeType, filesUsed, extraData)
    }
  }

  private class ContextChunksBuilder : PromptBuilder.ContextBuilder {
    val files = mutableListOf<VirtualFile>()
    val chunks = mutableListOf<Prompt.Chunk>()

    override fun files(files: List<VirtualFile>) {
      this.files += files
    }

    override fun text(text: String, filesUsed: Collection<VirtualFile>) {
      chunks += Prompt.TextChunk(text, filesUsed)
    }
  }

  override fun addAll(prompt: Prompt) {
    messages += prompt.messages
    functions += prompt.functions
    functionCallingMode = prompt.functionCallingMode
  }

  override fun systemMessage(block: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.SystemMessage(ChunksBuilder().apply(block).chunks.toList())
  }

  override fun userMessage(block: PromptBuilder.UserMessageBuilder.() -> Unit) {
    messages += Prompt.UserMessage(ChunksBuilder().apply(block).chunks.toList())
  }

  override fun modelMessage(block: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.ModelMessage(ChunksBuilder().apply(block).chunks.toList())
  }

  override fun context(block: PromptBuilder.ContextBuilder.() -> Unit) {
    val context = ContextChunksBuilder().apply(block)
    messages += Prompt.ContextMessage(context.files.toList(), context.chunks.toList())
  }

  override fun build(): PromptImpl {
    // Whole files of context messages plus every chunk's files, with duplicates removed;
    // function-call and function-response messages add none, their chunks being empty.
    val usedFiles =
      messages
        .flatMap { message ->
          message.chunks.flatMap { it.filesUsed } +
            ((message as? Prompt.ContextMessage)?.files ?: emptyList())
        }
        .distinct()
    if (usedFiles.isNotEmpty()) {
      val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
      val excluded = usedFiles.filter { aiExcludeService.isFileExcluded(it) }
      // Lists every excluded file at once, and nothing is built while any used file is excluded.
      if (excluded.isNotEmpty()) throw AiExcludeException(excluded)
    }
    // Copies, so later calls on this builder leave the built prompt unchanged.
    return PromptImpl(messages.toList(), functions.toList(), functionCallingMode)
  }
}
