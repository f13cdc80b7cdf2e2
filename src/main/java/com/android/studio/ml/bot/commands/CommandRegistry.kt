/*
 * Defines the fixed, ordered set of chat commands the bot recognizes and resolves a typed name to
 * one of them. Each entry is an anonymous Command subclass whose perform method hands the
 * Environment and argument list to BotCommands, IdeCommands or ExecutionCommands and returns their
 * Result unchanged. The list is built once, when the registry object is first accessed, so
 * visibility flags set in init blocks are fixed from then on. Callers look commands up through
 * findCommand, which scans the list in order.
 */
package com.android.studio.ml.bot.commands

import com.intellij.openapi.application.ApplicationManager

object CommandRegistry {
  /**
   * Order matters: findCommand returns the first entry whose name or alias matches, so a name or
   * alias repeated across entries would resolve to the earlier one.
   */
  val commands =
    listOf(
      object : Command("about", "Lists version information") {
        // The Environment and any arguments are ignored; the reply comes entirely from
        // BotCommands.about().
        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.about()
      },
      object : Command("help", "This message", arguments = "[command]") {
        // Arguments are passed on untouched so an optional command name can narrow the help
        // output.
        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.help(arguments)
      },
      object : Command("clear", "Clears history", recurring = true) {
        // Clearing produces no message of its own, so a default-constructed Result is returned
        // once BotCommands.clearBotHistory() has run.
        override fun perform(environment: Environment, arguments: List<String>): Result {
          BotCommands.clearBotHistory()
          return Result()
        }
      },
      object : Command("history", "Lists history, invoke with !<num>", recurring = true) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.history(environment)
      },
      object :
        Command("close", "Close the window", aliases = listOf("quit", "exit"), recurring = true) {
        // Only the project is forwarded, not the whole Environment, so close cannot use the query
        // history or dispatcher.
        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.close(environment.project)
      },
      object :
        Command(
          "screenshot",
          "Saves a screenshot of the conversation to a file",
          listOf("share"),
          recurring = true,
          arguments = "[path]"
        ) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.screenshot(environment, arguments)
      },
      object :
        Command(
          "save",
          "Saves the conversation to a file (and copies to the clipboard)",
          arguments =
            "[path.txt | path.md | path.html] [--last count] [--no-color] [--no-icons] ",
          recurring = true
        ) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.save(environment, arguments)
      },
      object :
        Command(
          "copy",
          "Copies the conversation to the clipboard",
          arguments = "[--last count] [--no_markdown]",
          recurring = true
        ) {
        // Unlike save, copy receives only the raw arguments and never sees the Environment.
        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.copy(arguments)
      },
      object : Command("me", "Logs a message") {
        // This init block runs while the registry's list is built; me is always hidden, unlike
        // model and devmode, whose visibility depends on the application mode.
        init {
          this.isHidden = true
        }

        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.me(arguments)
      },
      object :
        Command("edit", "Transfers focus to the current editor", listOf("editor"), recurring = true) {
        override fun perform(environment: Environment, arguments: List<String>): Result {
          // With any argument, edit takes the same path as open, so "edit Foo.kt" behaves like
          // "open Foo.kt"; a bare "edit" goes to BotCommands.editor with just the project.
          if (arguments.isNotEmpty()) {
            return IdeCommands.open(environment, arguments)
          }
          return BotCommands.editor(environment.project)
        }
      },
      object : Command("undo", "Undo", recurring = true) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.undo(environment)
      },
      object : Command("redo", "Redo", listOf("again"), recurring = true) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.redo(environment)
      },
      object : Command("format", "Reformats the current file", listOf("reformat")) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.reformat(environment, arguments)
      },
      object :
        Command(
          "rename",
          "Renames the given symbol",
          arguments = "<from> [to new-name]",
          recurring = true
        ) {
        // The raw argument list, including any "to" keyword, is handed to IdeCommands.rename to
        // split into old and new names.
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.rename(environment, arguments)
      },
      object : Command("build", "Builds the project") {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          ExecutionCommands.build(environment, arguments)
      },
      object :
        Command(
          "run",
          "Runs the project",
          arguments = "[target or file]",
          recurring = true
        ) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          ExecutionCommands.run(environment, arguments)
      },
      object :
        Command("test", "Runs tests for the current file", arguments = "[file]", recurring = true) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          ExecutionCommands.test(environment, arguments)
      },
      object : Command("sync", "Performs a Gradle Sync") {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.gradleSync(environment)
      },
      object : Command("terminal", "Opens a terminal window") {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.terminal(environment)
      },
      object : Command("split", "Splits editor window", arguments = "[down | right]") {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.split(environment, arguments)
      },
      object : Command("unsplit", "Splits editor window", recurring = true) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.unsplit(environment)
      },
      object :
        Command(
          "open",
          "Opens a file",
          arguments = "[class | filename | path | url | manifest | test]",
          recurring = true
        ) {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.open(environment, arguments)
      },
      object : Command("gototest", "Navigates to the corresponding test") {
        override fun perform(environment: Environment, arguments: List<String>): Result =
          IdeCommands.gotoTest(environment)
      },
      object : Command("model", "List or switch models") {
        init {
          // Hidden unless the IDE runs in internal mode; the flag is read only once, when the
          // registry object initializes, not on each lookup.
          this.isHidden = !ApplicationManager.getApplication().isInternal
        }

        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.model(arguments)
      },
      object : Command("devmode", "Development mode", aliases = listOf("dev")) {
        init {
          // Same internal-mode gating as model; "dev" reaches this entry through its alias.
          this.isHidden = !ApplicationManager.getApplication().isInternal
        }

        override fun perform(environment: Environment, arguments: List<String>): Result =
          BotCommands.devMode(arguments)
      }
    )

  /**
   * The canonical name is matched case-sensitively but aliases case-insensitively, and the first
   * hit in list order wins, or null when nothing matches. For example, "EXIT" finds close through
   * its alias, while "Close" returns null because it differs from the name by case and equals none
   * of close's aliases.
   */
  fun findCommand(name: String): Command? =
    commands.find { command ->
      command.name == name || command.aliases.any { it.equals(name, ignoreCase = true) }
    }
}
