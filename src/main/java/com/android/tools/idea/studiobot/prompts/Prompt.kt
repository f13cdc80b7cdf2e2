package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

/**
 * A conversation to send to a model: its [messages] in order, the [functions] the model may ask to
 * call and how it may choose to call them. Build one with [PromptBuilder].
 */
interface Prompt {
  val messages: List<Message>
  val functions: List<Function>
  val functionCallingMode: FunctionCallingMode

  /** One turn of the conversation, made of [chunks]. */
  sealed class Message {
    abstract val chunks: List<Chunk>
  }

  /** Instructions for the model. */
  data class SystemMessage(override val chunks: List<Chunk>) : Message()

  /** What the user said. */
  data class UserMessage(override val chunks: List<Chunk>) : Message()

  /** What the model answered. */
  data class ModelMessage(override val chunks: List<Chunk>) : Message()

  /** Context from the project: the [files] it comes from and facts about them. */
  data class ContextMessage(val files: Collection<VirtualFile>, override val chunks: List<Chunk>) :
    Message()

  /** The model asked for a function call. */
  data class FunctionCallMessage(val call: Content.FunctionCall) : Message() {
    override val chunks: List<Chunk>
      get() = emptyList()
  }

  /** The result of the function [name] called on the model's request. */
  data class FunctionResponseMessage(val name: String, val response: String) : Message() {
    override val chunks: List<Chunk>
      get() = emptyList()
  }

  /** A part of a message; [filesUsed] are the project files its content comes from. */
  sealed class Chunk {
    abstract val filesUsed: Collection<VirtualFile>
  }

  data class TextChunk(val text: String, override val filesUsed: Collection<VirtualFile>) : Chunk()

  data class CodeChunk(
    val text: String,
    val language: MimeType?,
    override val filesUsed: Collection<VirtualFile>,
  ) : Chunk()

  /** Binary data such as an image; [extraData] carries client-side details (not sent). */
  class BlobChunk(
    val data: ByteArray,
    val mimeType: MimeType,
    override val filesUsed: Collection<VirtualFile>,
    val extraData: Map<String, Any?>?,
  ) : Chunk()

  /** A function the model may ask to call. */
  data class Function(
    val name: String,
    val description: String,
    val parameters: List<FunctionParameter>,
  )

  data class FunctionParameter(
    val name: String,
    val description: String,
    val type: FunctionParameterType,
    val required: Boolean,
  )

  /** The type of a function parameter, by its schema [name]. */
  sealed class FunctionParameterType(val name: kotlin.String) {
    object String : FunctionParameterType("STRING")

    object Integer : FunctionParameterType("INTEGER")

    object Number : FunctionParameterType("NUMBER")

    object Boolean : FunctionParameterType("BOOLEAN")

    /** One of [values], each of [enumType]. */
    class Enum(val enumType: FunctionParameterType, val values: List<kotlin.String>) :
      FunctionParameterType("ENUM")
  }

  /** How the model may use [functions]. */
  enum class FunctionCallingMode {
    /** The model decides between answering and calling a function. */
    AUTO,
    /** The model must call a function. */
    ANY,
    /** The model must not call functions. */
    NONE,
  }
}
