package com.android.studio.ml.bot.commands

import com.android.studio.ml.ModelError
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.withContext

/** The outcome of [CommandInterpreter.execute]; [processedQuery] is the query as the interpreter left it. */
sealed class InterpreterResult(open val processedQuery: String) {
  /** The query was consumed entirely: nothing to show, save or send. */
  object NullOutput : InterpreterResult("")

  /** Not a command: the model answers [processedQuery]. */
  data class AskModel(override val processedQuery: String) : InterpreterResult(processedQuery)

  /** A command ran on this machine; [response] is its output. */
  data class LocallyExecuted(override val processedQuery: String, val response: String, val status: Status) :
    InterpreterResult(processedQuery)

  enum class Status {
    Success,
    Failure;

    /** The severity a failed command's output is shown with; null for plain output. */
    fun toSeverity(): ModelError.Severity? = if (this == Failure) ModelError.Severity.Error else null
  }
}

/**
 * Runs the slash commands of [CommandRegistry] typed in the chat: `/name args` runs the command
 * (on the EDT), `!n` recalls the n-th entry of `/history` and interprets it again; anything else is
 * for the model.
 */
class CommandInterpreter {
  suspend fun execute(prompt: String, env: Environment): InterpreterResult {
    val query = prompt.trim()
    if (query.startsWith("!")) {
      val index = query.substring(1).trim().toIntOrNull()
      val history = env.queryHistory.mapNotNull { it.query }
      if (index != null) {
        val recalled = history.getOrNull(index - 1)
          ?: return InterpreterResult.LocallyExecuted(query, "No history entry $index", InterpreterResult.Status.Failure)
        return execute(recalled, env)
      }
    }
    if (!query.startsWith("/") || query.length < 2) return InterpreterResult.AskModel(query)
    val words = query.substring(1).split(Regex("\\s+"))
    val command = CommandRegistry.findCommand(words.first())
      ?: return InterpreterResult.LocallyExecuted(
        query, "Unknown command `/${words.first()}`; try `/help`.", InterpreterResult.Status.Failure)
    val result =
      try {
        withContext(env.edtDispatcher) { command.perform(env, words.drop(1)) }
      } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        thisLogger().warn("Command /${command.name} failed", e)
        Result("/${command.name} failed: ${e.message ?: e.javaClass.simpleName}", false)
      }
    if (result.message.isEmpty() && result.success && !command.recurring) return InterpreterResult.NullOutput
    val status = if (result.success) InterpreterResult.Status.Success else InterpreterResult.Status.Failure
    return InterpreterResult.LocallyExecuted(query, result.message, status)
  }

  companion object {
    private val instance = CommandInterpreter()

    fun getInstance(): CommandInterpreter = instance
  }
}
