package com.android.studio.ml

import com.android.flags.Flag
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.concurrency.launchWithProgress
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.fold
import org.jetbrains.kotlin.idea.core.util.toPsiFile

/**
 * Can be used as an abstract base class to create an action that needs a single file selected. It
 * runs in the background to prevent blocking the UI thread. Displays a progress bar.
 */
abstract class SingleSelectionStudioBotAction(
  private val progressIndicatorText: String,
  private val flag: Flag<Boolean>?,
) : AnAction() {
  /**
   * Converts the input file to a canonical set of input files on which to run the action. Note
   * that if the conversion returns an empty list, the action will be disabled.
   */
  protected abstract fun mapToFiles(file: VirtualFile): List<VirtualFile>

  protected abstract suspend fun sendAndProcessResponse(
    project: Project,
    filteredFiles: List<VirtualFile>,
  )

  /**
   * update is called on a background thread, so isEnabled and mapToFiles run off the UI thread as
   * well.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun isEnabled(project: Project) = true

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // When the flag is off, the action is hidden rather than only greyed out.
    if (flag != null && !flag.get()) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    val selectedFiles = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)
    // If no files or more than one file is selected, the action is disabled but stays visible.
    if (selectedFiles.isNullOrEmpty() || selectedFiles.size > 1) {
      e.presentation.isEnabled = false
      return
    }
    val selectedFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE)
    if (selectedFile == null) {
      e.presentation.isEnabled = false
      return
    }
    // mapToFiles runs on every update, so an empty result greys out the action before it can be
    // invoked.
    e.presentation.isEnabled = isEnabled(project) && mapToFiles(selectedFile).isNotEmpty()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // The flag is read again here instead of relying on update having already hidden the action.
    if (flag != null && !flag.get()) {
      return
    }

    // Unlike update, the selection count is not checked again; only the single focused file is
    // used.
    val selectedFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val filteredFiles = mapToFiles(selectedFile)
    if (filteredFiles.isEmpty()) {
      showStudioBotNotification(
        project,
        "No applicable files selected.",
        NotificationType.INFORMATION,
      )
      return
    }
    // The suspend call runs as a cancellable background task that shows progressIndicatorText.
    runCancellableWithProgressInBackground(project, progressIndicatorText) {
      sendAndProcessResponse(project, filteredFiles)
    }
  }
}

/**
 * Reads the content of the given [files] and returns a List of [FileData] containing it.
 *
 * Acquires a read lock while reading.
 */
fun readTextFromFiles(project: Project, files: List<VirtualFile>): List<FileData> =
  runReadAction {
    files.map {
      val text = it.readText()
      // The language is null when the file has no PSI file, and the code block is then built
      // without one.
      val language = it.toPsiFile(project)?.language?.let { MimeType.fromLanguage(it) }
      FileData(it, text, language)
    }
  }

/**
 * Constructs a prompt that contains a "system message" with the given [preamble] followed by
 * a separate "user message" for each entry in [fileData] containing the text of that file.
 *
 * Optionally, an additional "user message" with the given [suffix] can be appended.
 */
fun buildFileContentPrompt(project: Project, preamble: String, fileData: List<FileData>, suffix: String? = null): Prompt {
  return PromptBuilderImpl(project).apply {
    systemMessage {
      text(preamble)
    }

    for (data in fileData) {
      userMessage {
        // Passing the file as a used file is what makes the context-sharing check below refuse
        // this prompt when sharing is off. The text is the file name, then the content inside a
        // fenced block.
        code("${data.file.name}:\n```\n${data.text}\n```\n", data.language, listOf(data.file))
      }
    }

    // Additional context.
    if (suffix != null) {
      userMessage {
        text(suffix)
      }
    }
  }.build().apply {
    // Sending file contents to the model includes contents of the user's workspace and so must be governed
    // by the "Include Context" setting.
    check(
      this.messages.all { m -> m.chunks.all { c -> c.filesUsed.isEmpty() } && (m !is Prompt.ContextMessage || m.files.isEmpty()) } ||
      StudioBot.getInstance().isContextAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
  }
}

fun runCancellableWithProgressInBackground(project: Project, progressTitle: String, action: suspend () -> Unit) {
  val indicator = BackgroundableProcessIndicator(
    project,
    /*progressTitle=*/progressTitle,
    /*cancelButtonText=*/"",
    "",
    /*isCancellable=*/true
  )
  // The action runs on the worker dispatcher in the project's action scope, not on the caller's
  // thread.
  launchWithProgress(project.getSafeCoroutineScope(), indicator, AndroidDispatchers.workerThread) {
    action()
  }
}

fun showStudioBotNotification(project: Project, content: String, notificationType: NotificationType) {
  // If no notification group named "Gemini" is registered, nothing is shown and no error is
  // raised.
  NotificationGroup.findRegisteredGroup("Gemini")?.createNotification(content, notificationType)?.notify(project)
}

suspend fun StudioBot.sendQuery(project: Project, prompt: Prompt): String? {
  try {
    // This suspends until the response flow completes and returns only the full text. Chunks "a"
    // and "b" give "a\nb", and an empty flow gives "".
    return model(project).generateContent(prompt).filterIsInstance<Content.TextContent>().fold(StringBuilder()) { buffer, content ->
      // Consecutive chunks of the response are separated by a newline.
      if (buffer.isNotEmpty()) {
        buffer.append('\n')
      }
      buffer.append(content.text)
    }.toString()
  } catch (e: NoSuchElementException) {
    // A NoSuchElementException is taken to mean no response. The user gets a warning and the
    // caller gets null, not an exception.
    showStudioBotNotification(project, "The model did not respond.", NotificationType.WARNING)

    return null
  }
}

fun StudioBot.sendChat(project: Project, prompt: Prompt, displayText: String) {
  try {
    chat(project).sendChatQuery(prompt, ChatBotEvent.EntryPoint.OTHER, displayText)
  } catch (e: NoSuchElementException) {
    // A failure here only notifies the user, and the caller cannot tell that the chat query was
    // not sent.
    showStudioBotNotification(project, "The model did not respond.", NotificationType.WARNING)
  }
}

/**
 * This throws, rather than returning null, when ProjectActionScope is not registered for the
 * project.
 */
private fun Project.getSafeCoroutineScope(): CoroutineScope =
  service<ProjectActionScope>().scope
