package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

/** Builds a [Prompt] message by message, in the order of the calls. */
interface PromptBuilder {
  /** Adds the messages of [prompt], e.g. the history of an earlier exchange. */
  fun addAll(prompt: Prompt)

  /** Adds a system message with the chunks that [block] adds. */
  fun systemMessage(block: MessageBuilder.() -> Unit)

  /** Adds a user message with the chunks that [block] adds. */
  fun userMessage(block: UserMessageBuilder.() -> Unit)

  /** Adds a model message with the chunks that [block] adds. */
  fun modelMessage(block: MessageBuilder.() -> Unit)

  /** Adds a context message with the files and facts that [block] adds. */
  fun context(block: ContextBuilder.() -> Unit)

  fun build(): Prompt

  interface MessageBuilder {
    fun text(text: String, filesUsed: Collection<VirtualFile> = emptyList())

    fun code(code: String, language: MimeType?, filesUsed: Collection<VirtualFile> = emptyList())
  }

  interface UserMessageBuilder : MessageBuilder {
    fun blob(
      data: ByteArray,
      mimeType: MimeType,
      filesUsed: Collection<VirtualFile>,
      extraData: Map<String, Any?>? = null,
    )
  }

  interface ContextBuilder {
    /** Adds whole files to the context. */
    fun files(files: List<VirtualFile>)

    /** Adds a fact, taken from [filesUsed]. */
    fun text(text: String, filesUsed: Collection<VirtualFile>)
  }
}
