package com.android.studio.ml.bot.commands

import java.nio.file.Files
import java.nio.file.Path

/**
 * A slash command: typed as `/name args` (or an alias) in the chat's query bar and run by
 * [CommandInterpreter]. [arguments] is the usage text shown by `/help`; a [recurring] command's
 * query is kept in the query history even when it prints nothing.
 */
abstract class Command(
  val name: String,
  val description: String,
  val aliases: List<String> = emptyList(),
  val recurring: Boolean = false,
  val arguments: String = "",
) {
  /** Hidden commands are left out of `/help` unless named explicitly. */
  var isHidden: Boolean = false

  /** Experimental commands are listed only when the experimental slash actions flag is on. */
  var isExperimental: Boolean = false

  abstract fun perform(environment: Environment, arguments: List<String>): Result
}

/** What a [Command] answers: [message] is shown in the chat, as an error when not [success]. */
class Result(val message: String = "", val success: Boolean = true)

/**
 * The file a command writes to: [userPath] (with a leading `~` for the home folder) when given, a
 * file named [baseName] + [extension] inside it when it is a folder, or that file in the home folder
 * when no path is given.
 */
fun getOutputFile(userPath: String?, baseName: String, extension: String): Path {
  val home = Path.of(System.getProperty("user.home"))
  if (userPath.isNullOrBlank()) return home.resolve(baseName + extension)
  val path = if (userPath == "~" || userPath.startsWith("~/")) home.resolve(userPath.removePrefix("~").removePrefix("/")) else Path.of(userPath)
  return if (Files.isDirectory(path)) path.resolve(baseName + extension) else path
}
