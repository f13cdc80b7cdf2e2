/*
 * Calls the public StudioBot entry points the way another plug-in would. An action based on
 * SingleSelectionStudioBotAction builds a prompt from the selected file's text and completes a
 * deferred with the model's answer. A second test calls the experimental model's generateContent
 * directly. Both tests expect the answer to contain the prompt's own text.
 */
package com.android.studio.ml.api

import com.android.studio.ml.SingleSelectionStudioBotAction
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.buildFileContentPrompt
import com.android.studio.ml.readTextFromFiles
import com.android.studio.ml.sendQuery
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.ModelType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import launcher.Host
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The public StudioBot service as other plug-ins reach it (registered by its interface in plugin.xml). */
class StudioBotApiTest {
  private val project = Host.start(Path.of("sample"))
  private val greeter = LocalFileSystem.getInstance().findFileByPath(Path.of("sample/app/src/main/java/com/example/sample/Greeter.kt").toAbsolutePath().toString())!!

  /** An action as another plug-in writes one on the base: asks the model about the selected file. */
  private class ExplainFileAction(val answer: CompletableDeferred<String?>) : SingleSelectionStudioBotAction("Explaining", null) {
    /**
     * Each selected file maps to itself, so the prompt gets exactly the selected file.
     */
    override fun mapToFiles(file: VirtualFile) = listOf(file)

    /**
     * Gets the files left after filtering; if sendQuery throws, the deferred is never completed
     * and the test fails on its 30-second timeout.
     */
    override suspend fun sendAndProcessResponse(project: Project, filteredFiles: List<VirtualFile>) {
      val prompt = buildFileContentPrompt(project, "Explain the file.", readTextFromFiles(project, filteredFiles), "What does greet return?")
      answer.complete(StudioBot.getInstance().sendQuery(project, prompt))
    }
  }

  @Test
  fun `an action on the selected file asks the active model, whose answer is made from the prompt`() = runBlocking {
    // Context sharing is set to AlwaysShare before the action is updated or run.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    // The single-selection action reads the selection from both the file key and the file-array
    // key, so both hold Greeter.kt.
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE, greeter)
      .add(CommonDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(greeter)).build()
    val answer = CompletableDeferred<String?>()
    val action = ExplainFileAction(answer)
    val event = AnActionEvent.createFromDataContext("test", null, context)

    action.update(event)
    // With one file selected and a project present, update must enable the action.
    assertTrue(event.presentation.isEnabled)
    action.actionPerformed(event)

    // Throws if the model's answer is null.
    val text = withTimeout(30_000) { answer.await() }!!
    // Both the question and the file's name must reach the answer, which shows that the file's
    // text went into the prompt.
    assertTrue("What does greet return?" in text && "Greeter.kt" in text, text)
  }

  @Test
  fun `the experimental model answers through the REST API replacement`() = runBlocking {
    val prompt = PromptBuilderImpl(project).apply { userMessage { text("Name three Kotlin collections") } }.build()
    // Collects the whole flow, keeps only text parts and joins them in order.
    val texts = StudioBot.getInstance().model(project, ModelType.EXPERIMENTAL_FLASH).generateContent(prompt)
      .filterIsInstance<Content.TextContent>().toList().joinToString("") { it.text }
    assertTrue("Name three Kotlin collections" in texts, texts)
  }
}
