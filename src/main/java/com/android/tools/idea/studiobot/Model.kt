package com.android.tools.idea.studiobot

import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** A language model the IDE sends prompts to. */
interface Model {
  /** Fixed properties of a model. */
  data class ModelConfig(
    /** The most tokens the model writes in one response. */
    val outputTokenLimit: Int,
  )

  fun config(): ModelConfig

  /** Generates the response to [prompt], piece by piece as the back end streams it. */
  fun generateContent(prompt: Prompt, config: GenerationConfig = GenerationConfig()): Flow<Content>

  /**
   * Generates code for [userQuery] about [file] (its text and selection) written in [language].
   * [history] holds earlier turns of the same session; [diffResponses] asks for the change as a
   * diff of the file rather than the new code; [blob] is an extra input such as an image. Returns
   * one [Content] per candidate.
   */
  suspend fun generateCode(
    userQuery: String,
    file: FileWithSelection,
    language: MimeType,
    config: GenerationConfig = GenerationConfig(),
    history: Prompt? = null,
    diffResponses: Boolean = false,
    blob: Blob? = null,
  ): List<Content>
}
