package com.android.studio.ml.bot

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.action.CodeInsertionProcessor
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.android.tools.idea.studiobot.mimetype.extension
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the user can do with a chunk of an answer; each run is logged as a follow-up action. */
sealed class ChunkAction(text: String) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    metadata?.let {
      MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.ActionInvoked(it, ChatBotEvent.FollowUpAction.fromChunkAction(this), language))
    }
    perform(project)
  }

  protected abstract val metadata: SmlMetadata?

  protected open val language: MimeType? get() = null

  protected abstract fun perform(project: Project)

  /** Merges a code chunk into the code it was asked about. */
  fun interface CodeMerger {
    fun merge(project: Project, chunk: SmlConversation.CodeChunk, docsOnly: Boolean)
  }

  /**
   * Inserts the code at the caret of the selected editor, replacing the selection. In a file of the block's language
   * the fragments go in as code (imports into the import list, the rest indented at the caret); else as plain text.
   */
  class InsertAtCursor(val chunk: SmlConversation.CodeChunk, private val scope: CoroutineScope) : ChunkAction("Insert at Cursor") {
    override val metadata get() = chunk.metadata
    override val language get() = chunk.language
    override fun perform(project: Project) {
      val editor = getTextEditor(project) ?: return
      val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
      val processor = chunk.language?.let { CodeInsertionProcessor.getInstance(it) }
        ?.takeIf { file != null && MimeType.forPsiElement(file)?.base() == it.language && chunk.fragments.isNotEmpty() }
      var start = 0
      WriteCommandAction.runWriteCommandAction(project) {
        val selection = editor.selectionModel
        start = if (selection.hasSelection()) selection.selectionStart else editor.caretModel.offset
        val end = if (selection.hasSelection()) selection.selectionEnd else start
        if (processor == null) {
          editor.document.replaceString(start, end, chunk.text)
          editor.caretModel.moveToOffset(start + chunk.text.length)
        } else {
          editor.document.replaceString(start, end, "")
          selection.removeSelection()
          PsiDocumentManager.getInstance(project).commitDocument(editor.document)
        }
      }
      if (processor == null || file == null) return
      scope.launch {
        val result = processor.insertCodeBlockAtOffset(chunk, file, start, project, this@InsertAtCursor) ?: return@launch
        // The caret goes after the inserted code.
        val end = readAction { result.elementsAdded.mapNotNull { it?.element?.textRange?.endOffset }.maxOrNull() } ?: return@launch
        withContext(Dispatchers.EDT) { editor.caretModel.moveToOffset(end.coerceAtMost(editor.document.textLength)) }
      }
    }
  }

  /**
   * Writes the code to a new file and opens it: for Kotlin and Java a file named after the block's class in the
   * module's source folder and package; for other languages a file next to the selected one (else in the project folder).
   */
  class InsertIntoNewFile(val chunk: SmlConversation.CodeChunk, private val scope: CoroutineScope) : ChunkAction("Insert into New File") {
    override val metadata get() = chunk.metadata
    override val language get() = chunk.language
    override fun perform(project: Project) {
      val processor = chunk.language?.let { CodeInsertionProcessor.getInstance(it) }
      if (processor != null) {
        scope.launch { processor.insertCodeBlockIntoNewFile(chunk, true, project, this@InsertIntoNewFile) }
        return
      }
      val folder = getFileEditor(project)?.file?.parent ?: project.guessProjectDir() ?: return
      scope.launch { createAndOpen(project, Path.of(folder.path), fileName(chunk), chunk.text) }
    }
  }

  /** Writes the code to a new scratch file (under the user's home) and opens it. */
  class ScratchFile(val chunk: SmlConversation.CodeChunk, private val scope: CoroutineScope) : ChunkAction("Open in Scratch File") {
    override val metadata get() = chunk.metadata
    override val language get() = chunk.language
    override fun perform(project: Project) {
      val folder = Path.of(System.getProperty("user.home"), ".sml-plugin", "scratches")
      scope.launch { createAndOpen(project, folder, "scratch." + (chunk.language?.extension() ?: "txt"), chunk.text) }
    }
  }

  /** Merges the XML into the main manifest of the current module. */
  class InsertManifest(val chunk: SmlConversation.CodeChunk) : ChunkAction("Merge into Manifest") {
    override val metadata get() = chunk.metadata
    override val language get() = chunk.language
    override fun perform(project: Project) {
      val services = AndroidPluginServices.current() ?: return
      val module = getCurrentModule(project, predicate = services.isAndroidModuleFilter)
        ?: services.getContentModules(project).firstOrNull(services.isAndroidModuleFilter) ?: return
      val manifest = services.getPrimaryManifest(module) ?: return
      WriteCommandAction.runWriteCommandAction(project) { services.addManifestFragment(project, manifest, chunk.text) }
    }
  }

  /** Adds the XML to the project's resources, merging into an existing file of the same kind. */
  class InsertResources(val chunk: SmlConversation.CodeChunk) : ChunkAction("Add to Resources") {
    override val metadata get() = chunk.metadata
    override val language get() = chunk.language
    override fun perform(project: Project) {
      // The services write in their own commands and report failures in a dialog, outside any write action.
      AndroidPluginServices.current()?.addResourceFile(project, chunk.text, true)
    }
  }

  /** Adds the block's Gradle dependencies to the current module. */
  class InsertDependencies(val chunk: SmlConversation.CodeChunk) : ChunkAction("Add Dependencies") {
    override val metadata get() = chunk.metadata
    override val language get() = chunk.language
    override fun perform(project: Project) {
      val services = AndroidPluginServices.current() ?: return
      val module = getCurrentModule(project, predicate = services.isAndroidModuleFilter)
        ?: services.getContentModules(project).firstOrNull(services.isAndroidModuleFilter) ?: return
      services.addDependencies(module, services.getCompatibleDependencies(module, chunk.precomputedDependencies))
    }
  }

  class MergeSuggestion(
    val chunk: SmlConversation.CodeChunk,
    private val merger: CodeMerger,
    val docsOnly: Boolean = false,
  ) : ChunkAction(if (docsOnly) "Merge Documentation" else "Merge Suggestion") {
    override val metadata get() = chunk.metadata
    override val language get() = chunk.language
    override fun perform(project: Project) = merger.merge(project, chunk, docsOnly)
  }

  /** Opens the documentation page of a topic named in the answer. */
  class BrowseTopicAction(val topic: String, val url: String, val eom: SmlConversation.EndOfMessage) : ChunkAction(topic) {
    override val metadata get() = eom.metadata
    override fun perform(project: Project) = BrowserUtil.browse(url)
  }

  /** Renames the suggested symbol at the caret to the first proposed name (whole-word, in the selected editor). */
  class InsertNameSuggestions(val eom: SmlConversation.EndOfMessage) : ChunkAction("Apply Name Suggestion") {
    override val metadata get() = eom.metadata
    override fun perform(project: Project) {
      val suggestions = eom.nameSuggestions ?: return
      val newName = suggestions.proposedNames.firstOrNull() ?: return
      val editor = getTextEditor(project) ?: return
      WriteCommandAction.runWriteCommandAction(project) {
        val text = editor.document.text
        val replaced = Regex("""\b${Regex.escape(suggestions.currentName)}\b""").replace(text, Regex.escapeReplacement(newName))
        if (replaced != text) editor.document.setText(replaced)
      }
    }
  }

  companion object {
    private val CLASS_NAME = Regex("""\b(?:class|interface|object|enum|record)\s+(\w+)""")

    private fun fileName(chunk: SmlConversation.CodeChunk): String {
      val extension = chunk.language?.extension() ?: "txt"
      val classText = chunk.fragments.firstOrNull { it.type == CodeFragmentType.CLASS }?.text ?: chunk.text
      val name = CLASS_NAME.find(classText)?.groupValues?.get(1) ?: "Snippet"
      return "$name.$extension"
    }

    private fun createAndOpen(project: Project, folder: Path, name: String, text: String) {
      Files.createDirectories(folder)
      var target = folder.resolve(name)
      var index = 1
      while (Files.exists(target)) {
        target = folder.resolve(name.substringBeforeLast('.') + index++ + "." + name.substringAfterLast('.'))
      }
      Files.writeString(target, text)
      val file: VirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(target.toString()) ?: return
      ApplicationManager.getApplication().invokeLater {
        if (!project.isDisposed) FileEditorManager.getInstance(project).openFile(file, true)
      }
    }
  }
}
