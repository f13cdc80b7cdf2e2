/*
 * Implements the chat's slash-command handlers: an about message, dev-mode and model switching,
 * help and history listings, and exporting the conversation to the clipboard, to text, Markdown or
 * HTML files, or to a PNG screenshot. Most handlers return a Result whose boolean is false on
 * their error paths. devMode forwards on, off and model names to model, and model calls
 * normalizeModelName to resolve aliases; the state they change lives in ModelProvider,
 * DevModeCache, DevModeDataType.autoSave and DevModePlayback.behavior. The text export reads
 * BotModel.history, while the HTML export and the screenshot walk the Swing tree of the
 * "StudioBot" tool window through findTimelineView.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.getFileEditor
import com.android.studio.ml.bot.getTextEditor
import com.android.studio.ml.bot.action.internal.SelectModelAction
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.ui.ProfilePicture
import com.android.studio.ml.bot.ui.timeline.ActionsPanel
import com.android.studio.ml.bot.ui.timeline.ChunkPanel
import com.android.studio.ml.bot.ui.timeline.MessagePanel
import com.android.studio.ml.bot.ui.timeline.TimelinePanel
import com.android.studio.ml.devmode.DevModeCache
import com.android.studio.ml.devmode.DevModeDataType
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.studio.ml.devmode.DevModePlayback
import com.android.studio.ml.devmode.setDevModeBackendModel
import com.android.studio.ml.util.contentsAsHtmlOrNull
import com.android.studio.ml.util.truncate
import com.android.tools.idea.studiobot.mimetype.displayName
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.TextTransferable
import com.intellij.util.ui.UIUtil
import groovy.xml.XmlUtil
import java.awt.Component
import java.awt.Container
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlin.io.path.nameWithoutExtension
import kotlin.math.max
import org.jsoup.Jsoup

/**
 * Holds no conversation state of its own; every public function reads or changes shared services
 * and tool windows when it is called.
 */
object BotCommands : Commands {
  private val logger = Logger.getInstance(BotCommands::class.java)

  /**
   * The reply is a fixed name followed by the IDE's full version from ApplicationInfoEx.
   */
  fun about(): Result {
    val answer = StringBuilder("I am **Gemini**!")
    val info = ApplicationInfoEx.getInstanceEx()
    answer.append("\nVersion: " + info.fullVersion)
    return Result(answer.toString())
  }

  /**
   * Only the parenthesized suffix depends on the receiver, and only when it is a
   * DevModeModelProvider; the name part always comes from ModelProvider.activeModelProviderName.
   */
  private fun ModelProvider.fullDisplayName(): String {
    val demoInfo =
      if (this is DevModeModelProvider) {
        " (" + backend.displayName() + ")"
      } else {
        ""
      }
    return ModelProvider.activeModelProviderName + demoInfo
  }

  fun devMode(arguments: List<String>): Result {
    if (arguments.isEmpty()) {
      // With no arguments the handler calls itself twice, once for the status text and once for
      // the help text, and joins them with a Markdown rule.
      val help = devMode(listOf("--help"))
      val info = devMode(listOf("info"))
      return Result(info.message + "\n\n---\n\n" + help.message, true)
    }

    val argument = arguments[0]
    // The first argument is lowercased and the camel-case labels are lowercased too, so
    // "SaveLast", "SAVELAST" and "save" all reach the same branch.
    when (argument.lowercase()) {
      "saveLast".lowercase(),
      "save" -> {
        // An optional second argument picks the data types to save; without it an empty set is
        // passed. The returned question is cut to 100 characters, and a null question shows as
        // "null" in the message.
        val question =
          DevModeCache.saveLast(
            if (arguments.size == 2) {
              DevModeDataType.toDataTypes(arguments[1])
            } else {
              setOf()
            }
          )
        return Result("Saved last question (${question?.truncate(100)})", true)
      }
      "on" -> return model(listOf("devmode"))
      "off" -> {
        // Leaving dev mode switches to the backing model by name with a "!" suffix, which model
        // treats as a forced switch, so the active provider is replaced instead of the dev-mode
        // backend being re-pointed.
        val activeModel = ModelProvider.activeModelProvider()
        if (activeModel is DevModeModelProvider) {
          return model(listOf(activeModel.backend.displayName() + "!"))
        } else {
          return Result("Not in dev mode", false)
        }
      }
      "info" -> {
        val on = ModelProvider.activeModelProvider() is DevModeModelProvider
        val activeModel = ModelProvider.activeModelProvider().fullDisplayName()
        // Auto-save is shown in the same persistent string form that the autoSave branch reports.
        val autoSave = DevModeDataType.toPersistentString(DevModeDataType.autoSave)
        val behavior = DevModePlayback.behavior.name
        return Result(
          """
            Dev mode on: $on

            Active model: $activeModel

            Auto save: $autoSave

            Behavior: $behavior
            """
            .trimIndent(),
          true,
        )
      }
      "load" -> {
        // Loading a cache resets the auto-save modes
        DevModeDataType.autoSave = setOf()

        // Auto-save is cleared before the argument and file checks, so a load that fails still
        // leaves auto-save off.
        if (arguments.size == 2) {
          val path = arguments[1]
          val file = File(path)
          if (!file.isFile) {
            return Result("No such file: $file", false)
          }
          // The count is whatever DevModeCache.storage.load reports for the file.
          val count = DevModeCache.storage.load(file)
          return Result("Loaded $count entries", true)
        } else {
          return Result("Expected file path", false)
        }
      }
      "prune" -> {
        // Without a path, the pruned cache goes to ".dev-cache-pruned.jsonl" in the user's home
        // directory.
        val path =
          if (arguments.size == 2) arguments[1]
          else "${System.getProperty("user.home")}${File.separator}.dev-cache-pruned.jsonl"
        val file = File(path)
        // Any existing file at the target path is deleted before prune receives it.
        if (file.isFile) {
          file.delete()
        }
        val count = DevModeCache.storage.prune(file)
        return Result("Pruned cache and stored $count entries", true)
      }
      "--help" -> {
        // The help text is built from the current enum entries and provider names, so it lists
        // whatever playback modes, data types and models exist at run time.
        val playbackModes = DevModePlayback.entries.joinToString("|") { "`${it.name}`" }
        val saveModes = DevModeDataType.entries.joinToString("|") { "`${it.name}`" }
        val modelNames =
          SelectModelAction.getAvailableModelProviderNames().joinToString { "`$it`" }
        return Result(
          """
            Valid arguments:

            * `on`|`off`: Turn dev mode on and off
            * `playback` $playbackModes: Controls replay behavior for cached entries. The test
            modes will throw exceptions if a query is not found in the cache.
            * `autoSave` <$saveModes|all|on|off>: Turn auto-save for the given feature type on/off
            * `saveLast` [$saveModes]: When auto save is off, saves the last response
            * `load` <*absolute path*`.jsonl`>: Loads the given cache, replacing current and turning off auto-save modes
            * `prune` <*absolute path*`.jsonl`>: Saves only the items that have been accessed from the cache in this session
            * `info`: This message
            * $modelNames: Switch to the given backing model
            """
            .trimIndent(),
          true,
        )
      }
      "autoSave".lowercase() -> {
        // A missing value passes an empty string to toDataTypes, and the reply shows the setting
        // that was actually stored.
        val mode = if (arguments.size == 2) arguments[1] else ""
        DevModeDataType.autoSave = DevModeDataType.toDataTypes(mode)
        return Result("Toggled autoSave to ${DevModeDataType.toPersistentString(DevModeDataType.autoSave)}")
      }
      "playback" -> {
        // A missing mode becomes an empty string, which setBehavior rejects unless toBehavior
        // accepts it.
        val mode = if (arguments.size == 2) arguments[1] else ""
        return setBehavior(mode)
      }
      else -> {
        // Any other word is tried as a model name; the original argument, not the normalized one,
        // is handed to model so that a trailing "!" still forces a switch.
        val normalized = normalizeModelName(argument)
        return if (SelectModelAction.findModelProviderByName(normalized) != null) {
          model(listOf(argument))
        } else {
          Result("Unknown dev mode argument $argument; try --help.", false)
        }
      }
    }
  }

  /**
   * When toBehavior returns null the current behavior stays unchanged, and the reply lists every
   * valid entry name.
   */
  private fun setBehavior(behaviorName: String): Result {
    val behavior = DevModePlayback.toBehavior(behaviorName)
    return if (behavior != null) {
      DevModePlayback.behavior = behavior
      Result("Switched to dev cache mode $behaviorName", true)
    } else {
      Result(
        "Invalid dev cache behavior name $behaviorName, expected one of " +
          "${DevModePlayback.entries.joinToString { it.name }}.",
        false,
      )
    }
  }

  /**
   * Accepts no argument (report the current model), "--list", a single model name, or two
   * arguments only when the first one normalizes to "devmode", in which case the second names the
   * backing model; for example ["demo", "1.5"] becomes dev mode backed by "geminilongcontext".
   */
  fun model(arguments: List<String>): Result {
    val activeModel = ModelProvider.activeModelProvider()

    if (arguments.isEmpty()) {
      return Result("You're talking to ${activeModel.fullDisplayName()}")
    }
    if (arguments.size == 1 && arguments[0] == "--list") {
      return Result(
        "Available models: ${SelectModelAction.getAvailableModelProviderNames()}",
        true,
      )
    }
    // Rejects every other argument count, and any two-argument form whose first word is not a
    // dev-mode alias.
    if (
      arguments.size != 1 &&
        (arguments.size != 2 || normalizeModelName(arguments[0]) != "devmode")
    ) {
      return Result("Expected a single model name argument", false)
    }
    val name = normalizeModelName(arguments[0])
    // A trailing "!" on the raw first argument forces the active provider to be replaced even
    // while dev mode is on.
    val forceSwitch = arguments[0].endsWith("!")
    // While already in dev mode, a single plain name only re-points the backend; naming a dev-mode
    // provider here is refused, so dev mode never backs itself.
    if (activeModel is DevModeModelProvider && !forceSwitch && arguments.size == 1) {
      // Already in dev mode: only switch the backing model
      val model =
        SelectModelAction.findModelProviderByName(name)
          ?: return Result("Unexpected: couldn't find model for $name", false)
      if (model is DevModeModelProvider) {
        return Result("Already in dev mode.", false)
      }
      activeModel.setDevModeBackendModel(model)
    } else { // Switch the active model
      // setActiveModelProvider returns false for an unknown name, and the active provider is then
      // reported as unchanged.
      val found = SelectModelAction.setActiveModelProvider(name)
      if (!found) {
        return Result(
          "Unexpected: couldn't find model for $name. Available models: ${SelectModelAction.getAvailableModelProviderNames()}",
          false,
        )
      }

      // If switching to dev mode, change the backend
      val newModel = ModelProvider.activeModelProvider()
      // The provider is read again after the switch, so this check sees the newly active provider,
      // not activeModel.
      if (newModel is DevModeModelProvider) {
        // With two arguments the second one names the backend, and the same aliases apply to it,
        // so "aida" and "1.0" both resolve to "codey".
        if (arguments.size >= 2) { // Dev mode with custom backing model specified
          val modelName = normalizeModelName(arguments[1])
          val model =
            SelectModelAction.findModelProviderByName(modelName)
              ?: return Result(
                "Couldn't find backing model for $modelName. Available models: ${SelectModelAction.getAvailableModelProviderNames()}",
                false,
              )
          newModel.setDevModeBackendModel(model)
        } else { // Dev mode without any backing model specified
          // Switching from dev mode to dev mode without a backend name returns early and leaves
          // the existing backing model in place.
          if (activeModel is DevModeModelProvider) {
            return Result(
              "Already in dev mode; to switch to a separate backing model, supply second argument",
              true,
            )
          }
          // activeModel was captured before the switch, so the model the user had been talking to
          // becomes the backend; being on "codey" and sending "dev" gives dev mode backed by
          // "codey".
          newModel.setDevModeBackendModel(activeModel)
        }
      }
    }
    // The provider is read again here so the reply reflects every change made above.
    return Result("Now talking to ${ModelProvider.activeModelProvider().fullDisplayName()}.")
  }

  /**
   * Lowercases the name and drops one trailing "!" before mapping the aliases. Names that are not
   * aliases return early with only the "!" removed and their case kept, so "Dev!" gives "devmode"
   * but "Gemini!" gives "Gemini".
   */
  private fun normalizeModelName(name: String): String {
    var result = name.lowercase().removeSuffix("!")
    result =
      when (result) {
        "dev" -> "devmode"
        "demo" -> "devmode"
        "aida" -> "codey"
        "1.0" -> "codey"
        "lcw" -> "geminilongcontext"
        "1.5" -> "geminilongcontext"
        else -> return name.removeSuffix("!")
      }
    return result
  }

  /**
   * Logs the arguments at debug level and wraps helpMessage in a Result.
   */
  fun help(arguments: List<String>): Result {
    logger.debug("Help command triggered. Arguments: ${arguments}")

    return Result(helpMessage(arguments))
  }

  /**
   * Experimental commands are listed only when the flag allows them. Without filters, hidden
   * commands are skipped; with filters, only commands whose primary name matches a filter are
   * listed, so a hidden command can still be shown by name, but an alias does not match.
   */
  fun helpMessage(arguments: List<String>): String {
    val experimentalActionsEnabled = StudioBotFlags.areExperimentalSlashActionsEnabled()
    logger.debug("Collecting actions. Experimental enabled? $experimentalActionsEnabled")
    val actions = CommandRegistry.commands.filter { experimentalActionsEnabled || !it.isExperimental }
    logger.debug("Actions collected:\n${actions.joinToString(separator = "\n") { " * ${it.name}" }}")

    val sb = StringBuilder()

    // A leading "/" is stripped from each filter, so "/copy" and "copy" select the same command.
    val filters = arguments.map { it.removePrefix("/") }

    actions.forEach { action ->
      if (filters.isEmpty()) {
        if (action.isHidden) return@forEach
      } else {
        if (!filters.contains(action.name)) return@forEach
      }

      // Each entry starts with the name and its aliases, each shown as "`/name`", with the
      // arguments in italics; the two spaces before the newline are a Markdown line break.
      sb.append(
        (listOf(action.name) + action.aliases).joinToString(separator = ", ") { "`/$it`" })
      if (action.arguments.isNotEmpty()) {
        sb.append(" *").append(action.arguments).append("*")
      }
      sb.append("  \n")

      sb.append(action.description).append("\n\n")
    }

    // The trim removes the blank line left after the last description.
    val message = sb.toString().trim()
    logger.debug("Final /help output:\n\n$message")
    return message
  }

  /**
   * Hides the tool window with the id "StudioBot" and returns an empty Result.
   */
  fun close(project: Project): Result {
    ToolWindowManagerEx.getInstanceEx(project).hideToolWindow("StudioBot", false)
    return Result()
  }

  /**
   * Entries with a null query are dropped before numbering, so the numbers run 1, 2, 3 without
   * gaps.
   */
  fun history(environment: Environment): Result {
    val history = environment.queryHistory.mapNotNull { it.query }
    val sb = StringBuilder()
    if (history.isNotEmpty()) {
      for (i in history.indices) {
        val question = history[i]
        // Two trailing spaces make each entry its own line in Markdown; the final trim removes the
        // last break.
        sb.append("${i + 1}) ${question}  \n")
      }
    } else {
      sb.append("(No history)")
    }
    return Result(sb.toString().trim())
  }

  /**
   * These helpers accept null so they can be applied to previous before the first item has been
   * seen.
   */
  private fun isUser(conversation: SmlConversation?): Boolean = conversation is SmlConversation.Request

  private fun isCode(conversation: SmlConversation?): Boolean = conversation is SmlConversation.CodeChunk

  private fun isVerified(conversation: SmlConversation?): Boolean =
    conversation is SmlConversation.TextChunk && conversation.verified

  /**
   * Understands "--last N" and "--no_markdown" and silently ignores any other argument. A "--last"
   * with no value after it is also ignored, while a value that is not a number returns an error.
   */
  fun copy(arguments: List<String>): Result {
    val botModel = service<BotModel>()
    val conversations = botModel.history

    // Parse arguments
    var lastCount = Int.MAX_VALUE
    var markdown = true
    var i = 0
    while (i < arguments.size) {
      val argument = arguments[i]
      if (argument == "--last" && i < arguments.size - 1) {
        i++
        val count = arguments[i].toIntOrNull()
        if (count != null) {
          lastCount = count
        } else {
          return Result("Invalid count", false)
        }
      } else if (argument == "--no_markdown") {
        markdown = false
      }
      i++
    }

    val text = getConversationAsText(conversations, lastCount, markdown)
    // Only plain text is placed on the clipboard here, unlike save, which also supplies HTML.
    val clipboardContents = TextTransferable(text)
    CopyPasteManager.getInstance().setContents(clipboardContents)

    return Result("Saved conversation to clipboard")
  }

  /**
   * Any flag that starts with "--no" or "--skip" and contains "icon" or "color" sets the matching
   * skip option, so "--no-icons" and "--skip_colors" both work. "--last N" and "--last=N" limit
   * the export, and exactly one positional path is allowed.
   */
  fun save(environment: Environment, arguments: List<String>): Result {

    // Parse arguments
    var skipIcons = false
    var skipColors = false
    var lastCount: Int = Int.MAX_VALUE
    var userPath: String? = null
    var i = 0
    while (i < arguments.size) {
      val argument: String = arguments[i]
      if (argument.startsWith("--")) {
        if (argument.startsWith("--no") || argument.startsWith("--skip")) {
          if (argument.contains("icon")) {
            skipIcons = true
          } else if (argument.contains("color")) {
            skipColors = true
          } else {
            return Result("Unexpected argument $argument", false)
          }
        } else if (argument == "--last" && i < arguments.size - 1) {
          i++
          val count = arguments[i].toIntOrNull() ?: return Result("Invalid count", false)
          lastCount = count
        } else if (argument.startsWith("--last=")) {
          val count = argument.substringAfter("=").toIntOrNull() ?: return Result("Invalid count", false)
          lastCount = count
        } else {
          return Result("Unexpected argument $argument", false)
        }
      } else {
        if (userPath != null) {
          // We already have a filename!
          return Result("Only pass one path; found both $userPath and $argument", false)
        }
        userPath = argument
      }
      i++
    }

    // Markdown is used unless the user's path ends in ".txt"; the matching extension, ".md" or
    // ".txt", is passed to getOutputFile for the default name.
    val markdown = userPath == null || !userPath.endsWith(".txt")
    val path = getOutputFile(userPath, "gemini-conversation", if (markdown) ".md" else ".txt")
    val absolutePath = path.toAbsolutePath()

    val message = StringBuilder("Saved conversation to clipboard and to [$path](file://$absolutePath)")

    val botModel = service<BotModel>()
    val conversations = botModel.history
    val text = getConversationAsText(conversations, lastCount, markdown)
    val html = getConversationAsHtml(environment, skipIcons, skipColors, lastCount)
    // A path ending in ".html" gets the HTML export; every other path gets the text rendering,
    // which is Markdown for any path that does not end in ".txt".
    val contents = if (path.toString().endsWith(".html")) html else text
    path.toFile().writeText(contents)
    // With no user path, an HTML copy is also written next to the file under the same base name,
    // so a ".md" output gets a sibling ".html".
    if (userPath == null) {
      // Write HTML as well
      val htmlPath = path.parent.resolve(path.fileName.nameWithoutExtension + ".html")
      htmlPath.toFile().writeText(html)
      message.append(" and [$htmlPath](file://$htmlPath)")
    }
    // The clipboard gets both the HTML and the written contents, so the paste target can pick a
    // format.
    val clipboardContents = TextTransferable(html, contents)
    CopyPasteManager.getInstance().setContents(clipboardContents)

    return Result(message.toString())
  }

  /**
   * The time comes from one now() call and the date from a second one, formatted as "HH:mm:ss on
   * <weekday>, <month> <day>, <year>".
   */
  private fun getTimestamp(): String {
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) +
      " on " +
      LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy"))
  }

  /**
   * Renders the history as plain text or Markdown, starting at the request selected by lastCount.
   */
  private fun getConversationAsText(
    conversations: List<SmlConversation>,
    lastCount: Int,
    markdown: Boolean,
  ): String {
    var previous: SmlConversation? = null
    var start = 0
    val sb = StringBuilder()
    if (markdown) {
      sb.append("# Gemini Conversation Log\n\n")
      sb.append("Saved: ${getTimestamp()}\n\n")
    }
    // The history is scanned backward, counting requests, and starts at the lastCount-th request
    // from the end; with requests at indices 0, 3 and 6 and lastCount 2, start becomes 3. With
    // fewer requests, or lastCount zero or negative, no break happens and start stays 0.
    if (lastCount < Int.MAX_VALUE) {
      // Find first item to include
      var count = 0
      for (i in conversations.indices.reversed()) {
        val conversation = conversations[i]
        if (isUser(conversation)) {
          count++
          if (count == lastCount) {
            start = i
            break
          }
        }
      }
    } else {
      // Here lastCount is Int.MAX_VALUE, so the subtraction is negative and max gives 0; the loop
      // then skips any leading items before the first request.
      start = max(0, conversations.size - lastCount)
      for (i in start until conversations.size) {
        if (isUser(conversations[i])) {
          start = i
          break
        }
      }
    }
    for (i in start until conversations.size) {
      val conversation = conversations[i]
      // A request gets a separator and "You:". The first verified chunk of a run gets "Verified
      // Response:", with a check mark in Markdown. Any other chunk gets "Gemini:" only when it
      // follows a request or a verified chunk, so consecutive chunks share one heading.
      if (isUser(conversation)) {
        appendSeparator(sb)
        sb.append("You:")
        appendLineBreak(sb, markdown)
      } else if (isVerified(conversation) && !isVerified(previous)) {
        if (markdown) {
          sb.append("\u2713 ")
        }
        sb.append("Verified Response:")
        appendLineBreak(sb, markdown)
      } else if (isUser(previous) || isVerified(previous)) {
        sb.append("Gemini:")
        appendLineBreak(sb, markdown)
      }
      // A Markdown code fence is labelled with the chunk's language, or with the one
      // LanguageRecognizer guesses, using the previous code chunk's text as context; the
      // language's display name is lowercased.
      if (markdown && conversation is SmlConversation.CodeChunk) {
        sb.append("```")
        val text = conversation.text
        val previousCodeText = (previous as? SmlConversation.CodeChunk)?.text
        val code = conversation.language ?: LanguageRecognizer().recognize(text, previousCodeText)
        if (code != null) {
          sb.append(code.displayName().lowercase())
        }
        sb.append("\n")
      }
      // Items that are neither a response chunk nor a request add no text.
      val text = getTextOrNull(conversation) ?: ""
      for (line in text.lines()) {
        // Plain text indents code by four spaces and other text by two, while Markdown adds no
        // indent.
        var indent = if (markdown) 0 else if (isCode(conversation)) 4 else 2
        while (indent-- > 0) {
          sb.append(' ')
        }
        sb.append(line).append('\n')
      }
      if (markdown && conversation is SmlConversation.CodeChunk) {
        sb.append("```\n")
      }
      // A request is closed by a second separator; a verified chunk is followed by a line break.
      if (isUser(conversation)) {
        appendSeparator(sb)
      } else if (isVerified(conversation)) {
        appendLineBreak(sb, markdown)
      }
      previous = conversation
    }
    return sb.toString()
  }

  /**
   * Response chunk text takes precedence, then request text, and null otherwise.
   */
  private fun getTextOrNull(conversation: SmlConversation): String? {
    return (conversation as? SmlConversation.ResponseChunk)?.text
      ?: (conversation as? SmlConversation.Request)?.text
  }

  private fun appendSeparator(sb: StringBuilder) {
    sb.append("-".repeat(80)).append('\n')
  }

  private fun appendLineBreak(sb: StringBuilder, markdown: Boolean) {
    if (markdown) {
      // Add two trailing spaces for line break markdown!
      sb.append("  ")
    }
    sb.append("\n")
  }

  /**
   * When the tool window or timeline cannot be found, a fixed "Export error" page is returned. The
   * rows come from ChunkPanels, so the result is wrapped in a table.
   */
  private fun getConversationAsHtml(
    environment: Environment,
    skipIcons: Boolean,
    skipColors: Boolean,
    lastCount: Int,
  ): String {
    val timelineView = findTimelineView(environment.project) ?: return "<html><body>Export error</body></html>"

    // Recursively create HTML output
    val sb = StringBuilder()
    sb.append("<h1>Gemini Conversation Log</h1>\n")
    sb.append("Saved: ${getTimestamp()}<br><br>\n")
    appendHtmlFromContainer(environment.project, sb, timelineView, skipIcons, skipColors)
    val contents = sb.toString()

    // Skip sufficient number of user queries (--last N)
    var start = contents.length
    var html = contents
    // Searches backward for the anchors that appendHtmlFromContainer writes only for user
    // messages. With three anchors and lastCount 2, the output keeps everything from the second
    // anchor onward, which also drops the heading and the "Saved" line. With fewer anchors start
    // becomes 0 and everything is kept; lastCount of 0 or less leaves start at the full length,
    // which gives an empty table.
    if (lastCount < Int.MAX_VALUE) {
      var count = lastCount
      val key = "<a name=\"message"
      while (count-- > 0) {
        val index = html.lastIndexOf(key, start - 1)
        if (index == -1) {
          start = 0
          break
        } else {
          start = index
        }
      }
      if (start > 0) {
        html = html.substring(start)
      }
    }

    return "<html><body><table>\n" + html + "\n</table></body></html>\n"
  }

  /**
   * Walks the component tree depth-first and appends HTML for message panels, chunk rows, labels
   * and code editors, passing the skip flags through to every child.
   */
  private fun appendHtmlFromContainer(
    project: Project,
    sb: StringBuilder,
    component: Component,
    skipIcons: Boolean,
    skipColors: Boolean,
  ) {
    val container = component as? Container
    val children = container?.components ?: arrayOf()
    // A message panel that holds a user avatar gets a named anchor; child panels whose first label
    // reads the verified-response title are wrapped in a bordered nested table. The early return
    // keeps the generic child loop below from visiting these children a second time.
    if (component is MessagePanel) {
      for (sibling in children) {
        if (sibling is ProfilePicture && sibling.avatarType == AvatarType.User) {
          sb.append("\n<a name=\"message" + component.messageId + "\">\n")
          break
        }
      }
      for (child in children) {
        var verifiedResponseTable = false
        if (child is JPanel && child.componentCount > 0) {
          val first = child.components[0]
          if (first is JBLabel) {
            if (
              first.text == SmlBundle.message("sml.studiobot.verifiedResponse.title")
            ) {
              verifiedResponseTable = true
            }
          }
        }
        if (verifiedResponseTable) {
          sb.append("\n<tr><td></td><td>")
          sb.append("<div style=\"border:1px solid gray; padding: 5px;\">")
          sb.append("<table>\n")
        }
        appendHtmlFromContainer(project, sb, child, skipIcons, skipColors)
        if (verifiedResponseTable) {
          sb.append("\n</table></div></td></tr>\n")
        }
      }
      return
    }
    if (component is ActionsPanel) {
      // Ignore
    } else if (component is ChunkPanel) {
      // Each chunk opens a row. Only the first chunk of a message, when its grandparent is a
      // MessagePanel, puts the avatars into the first cell; a user avatar also centers the content
      // cell vertically. The row is closed after the children.
      sb.append("\n<tr><td valign=\"top\">")
      var avatarIcon = false
      if (!skipIcons) {
        val parent = component.parent
        val grandParent = parent?.parent
        if (parent.components[0] === component && grandParent is MessagePanel) {
          // Add the first chunk's icon to the first row cell
          for (sibling in grandParent.components) {
            if (sibling is ProfilePicture) {
              val icon = sibling.icon
              val iconTag = createAvatarIcon(icon, sibling.avatarType.name)
              avatarIcon = sibling.avatarType == AvatarType.User
              sb.append(iconTag)
              sb.append("\n")
            }
          }
        }
      }
      sb.append("</td><td" + (if (avatarIcon) " valign=\"middle\"" else "") + ">")
    } else if (component is JBLabel) {
      // Label text goes through extractBody, so an HTML-formatted label adds only its body
      // contents and not a nested document.
      val text = component.text ?: ""
      if (text.isNotEmpty()) {
        if (!skipIcons) {
          val icon = component.icon
          if (icon != null) {
            sb.append(createAvatarIcon(icon, ""))
          }
        }
        sb.append(extractBody(text))
      }
    } else if (component is EditorTextField) {
      val editor = component.editor
      if (editor != null) {
        // Colored HTML from the editor is used unless colors are skipped or no HTML is available;
        // the fallback is escaped plain text in a pre block.
        var html = if (skipColors) null else extractHtmlFromEditor(project, editor)

        // Fall back to the escaped plain text
        if (html == null) {
          html = "<pre>\n" + XmlUtil.escapeXml(editor.document.text) + "</pre>\n"
        }
        sb.append("\n<div style=\"")
        // When the editor HTML starts with a background-color div, that value is copied into the
        // outer bordered div; for "<div style=\"background-color:#ffffff;..." it appends
        // "background-color:#ffffff;". Without a ";" nothing is copied.
        if (html.startsWith("<div style=\"background-color:")) {
          val start = html.indexOf(':', 0) + 1
          val end = html.indexOf(';', start)
          if (end != -1) {
            sb.append("background-color:")
            sb.append(html.substring(start, end + 1))
          }
        }

        sb.append("border:1px solid gray; padding: 5px;\">")
        sb.append(html)
        sb.append("</div>")
      }
    }
    for (child in children) {
      appendHtmlFromContainer(project, sb, child, skipIcons, skipColors)
    }
    if (component is ActionsPanel) {
      // Ignore
    } else if (component is ChunkPanel) {
      sb.append("\n</td></tr>\n")
    }
  }

  /**
   * Returns null when the editor gives no HTML, and otherwise only the body contents.
   */
  private fun extractHtmlFromEditor(project: Project, editor: Editor): String? {
    var html = editor.contentsAsHtmlOrNull(project)
    if (html != null) {
      html = extractBody(html)
    }
    return html
  }

  private fun extractBody(text: String): String {
    return Jsoup.parse(text).body().html()
  }

  /**
   * Paints the icon into an ARGB image of the icon's size and returns it as a base64 PNG data URI;
   * a zero-size icon makes the BufferedImage constructor throw.
   */
  private fun createAvatarIcon(icon: Icon, alt: String): String {
    val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.graphics
    icon.paintIcon(null, graphics, 0, 0)
    val byteArrayOutputStream = ByteArrayOutputStream()
    ImageIO.write(image, "PNG", byteArrayOutputStream)
    val bytes = byteArrayOutputStream.toByteArray()
    val src = Base64.getEncoder().encodeToString(bytes)
    return "<img src=\"data:image/png;base64,$src\" alt=\"$alt\"/>"
  }

  /**
   * The first argument not starting with "--" is the path; every flag is ignored. The Result is
   * false when writeScreenshot returns an error message.
   */
  fun screenshot(environment: Environment, arguments: List<String>): Result {
    val unnamed = arguments.firstOrNull { !it.startsWith("--") }
    val path = getOutputFile(unnamed, "gemini-chat-screenshot", ".png")

    val error = writeScreenshot(environment.project, path)
    val message = error ?: run {
      val absolutePath = path.toAbsolutePath()
      "Saved conversation screenshot to [$path](file://$absolutePath)"
    }
    return Result(message, error == null)
  }

  /**
   * Uses the first TimelinePanel found depth-first in the tool window and takes its last child.
   * For a scroll pane, the viewport's view is the whole scrollable content, not only its visible
   * part.
   */
  private fun findTimelineView(project: Project): Component? {
    val botWindow = findBotWindow(project) ?: return null
    val timeline = findComponent(botWindow.component, TimelinePanel::class.java) ?: return null

    // The last child may be a scroll pane; in that case use its view
    var timelineView = timeline.components.lastOrNull()
    if (timelineView is JScrollPane) {
      timelineView = timelineView.viewport.view
    }

    return timelineView
  }

  /**
   * The image is sized to the view's full bounds and painted off screen; exceptions from ImageIO
   * are not caught, and null means success.
   */
  private fun writeScreenshot(project: Project, path: Path): String? {
    val timelineView = findTimelineView(project)
    timelineView ?: return "Internal error"

    val image = UIUtil.createImage(timelineView, timelineView.bounds.width, timelineView.bounds.height, BufferedImage.TYPE_INT_RGB)
    timelineView.paint(image.graphics)
    ImageIO.write(image, "PNG", path.toFile())

    return null
  }

  /**
   * Echoes the OS user name followed by the arguments joined with spaces.
   */
  fun me(arguments: List<String>): Result {
    return Result(System.getProperty("user.name") + " " + arguments.joinToString(" "))
  }

  /**
   * Focuses the text editor's content component if there is one, and otherwise the file editor's
   * component; the reply is the same even when neither exists.
   */
  fun editor(project: Project): Result {
    var consumed = false
    val editor = getTextEditor(project)
    val editorComponent = editor?.contentComponent
    if (editorComponent != null) {
      editorComponent.requestFocus()
      consumed = true
    }
    if (!consumed) {
      val fileEditor = getFileEditor(project)
      if (fileEditor != null) {
        val component = fileEditor.component
        component?.requestFocus()
      }
    }
    return Result("Focus transferred to editor")
  }

  /**
   * Delegates to BotModel.clearHistory and returns nothing, unlike the Result-returning handlers.
   */
  fun clearBotHistory() {
    val botModel = service<BotModel>()
    botModel.clearHistory()
  }

  /**
   * Returns null when no "StudioBot" tool window exists or it is not a ToolWindowEx.
   */
  private fun findBotWindow(project: Project): ToolWindowEx? {
    val toolWindow = ToolWindowManagerEx.getInstanceEx(project).getToolWindow("StudioBot")
    return toolWindow as? ToolWindowEx
  }

  /**
   * Pre-order depth-first search that can return the root itself; the unchecked cast only runs
   * after isAssignableFrom has matched, so it only applies to instances of type.
   */
  private fun <T> findComponent(component: Component, type: Class<T>): T? {
    if (type.isAssignableFrom(component.javaClass)) {
      return component as T
    }

    if (component is Container) {
      for (child in component.components) {
        val descendant = findComponent(child, type)
        if (descendant != null) {
          return descendant
        }
      }
    }
    return null
  }
}
