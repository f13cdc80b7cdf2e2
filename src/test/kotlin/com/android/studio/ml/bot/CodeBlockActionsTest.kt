/*
 * Checks that the actions offered on a chat answer's code block change the sample project's files
 * on disk. answerBlock has the model answer a question and takes the one code chunk from its
 * history, or chunk builds a chunk directly without the model. run clicks the action on the EDT,
 * joins the jobs it launched in scope and saves every document so disk reads see the edit. Each
 * file an action may touch is read first and written back afterwards, by runOffered's finally or
 * by tearDown.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.await
import com.android.studio.ml.restoreFile
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import launcher.Host
import launcher.saveAllDocuments
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The chat answer's code-block actions, run as the timeline runs them, change the sample project's files on disk. */
class CodeBlockActionsTest {
  private val project = Host.start(Path.of("sample"))
  /**
   * Actions get this scope; run waits for its child jobs and tearDown cancels it, so an action's
   * work counts only if it is launched as a child of this Job.
   */
  private val scope = CoroutineScope(Job())
  private val folder = Path.of("sample/app/src/main/java/com/example/sample").toAbsolutePath()
  private val greeter = folder.resolve("Greeter.kt")
  /**
   * Read when the instance is built, before any test edits Greeter.kt; tearDown writes these bytes
   * back.
   */
  private val original = Files.readAllBytes(greeter)
  /**
   * The !! fails instance construction if the virtual file system cannot find Greeter.kt.
   */
  private val greeterFile = LocalFileSystem.getInstance().findFileByPath(greeter.toString())!!

  @AfterEach
  fun tearDown() {
    // The scope is cancelled first so no leftover action writes to Greeter.kt after it has been
    // restored.
    scope.cancel()
    // Removes the class file that the new-file test creates; nothing happens if it is absent.
    Files.deleteIfExists(folder.resolve("LengthCounter.kt"))
    onEdt { FileEditorManager.getInstance(project).closeFile(greeterFile) }
    restoreFile(project, greeter, original)
  }

  /**
   * invokeAndWait blocks until the block has run on the EDT, and throws if called from the EDT
   * itself.
   */
  private fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

  /**
   * Skips the model: parses code as a Kotlin block under the query "q" with empty metadata.
   */
  private fun chunk(code: String) = BotCodeParser.create(project, "q").parseCode(code, MimeType.KOTLIN, SmlMetadata())

  /** Runs [action] on the EDT as a click does, waits for the work it started and saves all documents. */
  private fun run(action: ChunkAction) {
    // The data context answers the project key only and gives null for any other key.
    onEdt { action.actionPerformed(AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }, action.templatePresentation.clone(), "chat")) }
    // Only the children present at this moment are joined; after 30 seconds withTimeout throws and
    // the test fails.
    runBlocking { withTimeout(30_000) { scope.coroutineContext.job.children.toList().joinAll() } }
    // Saving inside a write action flushes the edited documents, so Files.readString sees the
    // action's changes.
    onEdt { ApplicationManager.getApplication().runWriteAction { saveAllDocuments() } }
  }

  /**
   * The marker starts with a newline, so indexOf plus one puts the caret at the start of the next
   * line; for "\nclass Greeter" that is just before "class". A missing marker gives -1 + 1 = 0,
   * the start of the file.
   */
  private fun openGreeterAt(marker: String) = onEdt {
    FileEditorManager.getInstance(project).openFile(greeterFile, true)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    editor.caretModel.moveToOffset(editor.document.text.indexOf(marker) + 1)
  }

  /**
   * Six steps up from folder, which is app/src/main/java/com/example/sample, lead to the app
   * directory; normalize drops the dots.
   */
  private val app = folder.resolve("../../../../../../").normalize()

  /** The code block of the chat's answer to a question that holds [block] (on AIDA, the default back end). */
  private fun answerBlock(block: String): SmlConversation.CodeChunk {
    val query = "And this:\n$block"
    // The history buffer's coroutines run in this scope, which is cancelled after each answer so
    // they do not outlive the call.
    val historyScope = CoroutineScope(Job())
    try {
      // A fresh temporary history file keeps each answer apart from any persisted conversation.
      val model = BotModelImpl(ConversationBuffer(historyScope, Files.createTempFile("history", ".pb")))
      runBlocking { model.converseAndPersist(query, project, ModelProvider.activeModelProvider(), BotCodeParser.create(project, query)) }
      // single fails the test if the answer holds no code chunk or more than one.
      return model.history.filterIsInstance<SmlConversation.CodeChunk>().single()
    } finally {
      historyScope.cancel()
    }
  }

  /** Runs the action the answer's block offers as [action], with Greeter.kt open; gives the text of [file] after it, then restores it. */
  private fun runOffered(block: String, action: CodeBlockAction, make: (SmlConversation.CodeChunk) -> ChunkAction, file: String): String {
    // file is relative to the app directory, e.g. "build.gradle.kts" resolves to
    // sample/app/build.gradle.kts.
    val path = app.resolve(file)
    val before = Files.readAllBytes(path)
    try {
      val chunk = answerBlock(block)
      // The failure message shows the chunk's language and actions, so a wrong classification is
      // visible.
      assertTrue(action in chunk.actions, "${chunk.language} ${chunk.actions}")
      openGreeterAt("\nclass Greeter")
      run(make(chunk))
      return Files.readString(path)
    } finally {
      // The finally block restores the file even when the assertion fails.
      restoreFile(project, path, before)
    }
  }

  @Test
  fun `a string resource block is offered Add to Resources, which adds it to the app's strings`() {
    val values = runOffered("```xml\n<string name=\"bye\">Bye</string>\n```", CodeBlockAction.INSERT_RESOURCES, ChunkAction::InsertResources, "src/main/res/values/strings.xml")
    // The new string must come right after app_name, indented two spaces like it.
    assertTrue("<string name=\"app_name\">Sample</string>\n  <string name=\"bye\">Bye</string>" in values, values)
  }

  @Test
  fun `a permission block is offered Merge into Manifest, which merges it into the app's manifest`() {
    val merged = runOffered("```xml\n<uses-permission android:name=\"android.permission.INTERNET\" />\n```", CodeBlockAction.INSERT_MANIFEST, ChunkAction::InsertManifest, "src/main/AndroidManifest.xml")
    // The merged tag carries no space before the slash, and the MainActivity entry remaining shows
    // that the manifest was merged, not replaced.
    assertTrue("<uses-permission android:name=\"android.permission.INTERNET\"/>" in merged && "android:name=\".MainActivity\"" in merged, merged)
  }

  @Test
  fun `a Gradle dependency block is offered Add Dependencies, which adds it to the app's build script`() {
    val script = runOffered("```gradle\nimplementation(\"com.squareup.okhttp3:okhttp:4.12.0\")\n```", CodeBlockAction.ADD_DEPENDENCIES, ChunkAction::InsertDependencies, "build.gradle.kts")
    // The new dependency must land after the last existing one, just before the closing brace of
    // the block.
    assertTrue("  implementation(\"androidx.core:core-ktx:1.13.1\")\n  implementation(\"com.squareup.okhttp3:okhttp:4.12.0\")\n}" in script, script)
  }

  @Test
  fun `a Kotlin class inserted into a new file lands in the open file's package folder`() {
    // With Greeter.kt selected, the package of the new file comes from the open file.
    openGreeterAt("\nclass Greeter")

    run(ChunkAction.InsertIntoNewFile(chunk("class LengthCounter {\nfun count(s: String) = s.length\n}"), scope))

    val created = folder.resolve("LengthCounter.kt")
    assertTrue(Files.exists(created), "no $created")
    val text = Files.readString(created)
    // The single-line body is reindented to four spaces in the created file.
    assertTrue(text.startsWith("package com.example.sample\n") && "class LengthCounter {\n    fun count(s: String) = s.length\n}" in text, text)
  }

  @Test
  fun `a Kotlin block inserted at the cursor adds its function there and its import to the file's imports`() {
    // Puts the caret at the start of the first line that begins with a closing brace.
    openGreeterAt("\n}")

    run(ChunkAction.InsertAtCursor(chunk("import java.util.Locale\n\nfun shout(): String = greet().uppercase(Locale.ROOT)"), scope))

    val text = Files.readString(greeter)
    // The import goes into the import list after the package line, not where the caret is.
    assertTrue("package com.example.sample\n\nimport java.util.Locale\n" in text, text)
    // The function is indented two spaces inside the block, before the closing brace.
    assertTrue("  fun shout(): String = greet().uppercase(Locale.ROOT)\n}" in text, text)
  }

  @Test
  fun `a scratch file gets the block's text under the user's home, a second one its own name, and opens`(@TempDir home: Path) {
    val userHome = System.getProperty("user.home")
    // Scratch files go under user.home, so pointing it at the temporary directory keeps them out
    // of the real home; finally restores it.
    System.setProperty("user.home", home.toString())
    try {
      // Two runs: the first makes scratch.kt and the second, finding that name taken, makes
      // scratch1.kt.
      repeat(2) { run(ChunkAction.ScratchFile(chunk("println(\"scratch\")"), scope)) }

      val second = home.resolve(".sml-plugin/scratches/scratch1.kt")
      assertEquals("println(\"scratch\")", Files.readString(second))
      assertTrue(Files.exists(home.resolve(".sml-plugin/scratches/scratch.kt")))
      // Polls until the second scratch file is among the selected editor files.
      await { FileEditorManager.getInstance(project).selectedFiles.singleOrNull { it.path == second.toString() } }
    } finally {
      System.setProperty("user.home", userHome)
      // Closes every selected file so the next test starts with no scratch editor open.
      onEdt { FileEditorManager.getInstance(project).selectedFiles.forEach { FileEditorManager.getInstance(project).closeFile(it) } }
    }
  }
}
