package com.android.studio.ml

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities

/**
 * The sample's Greeter.kt in a file editor, for a user who finished onboarding and shares context; [restore] writes the
 * file and its document back and takes the sharing back.
 */
class SampleEditor(private val project: Project) {
  private val path = Path.of("sample/app/src/main/java/com/example/sample/Greeter.kt").toAbsolutePath()
  private val original = Files.readAllBytes(path)
  private val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
  private val settings = service<StudioBotAppSettings>()

  /** Opens the file with its caret at [offset] of its text. */
  fun open(offset: (String) -> Int): Editor {
    project.service<ActiveOnboardingProvider>().onboardingState.value.setUserHasCompletedOnboarding()
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    lateinit var editor: Editor
    SwingUtilities.invokeAndWait {
      FileEditorManager.getInstance(project).openFile(file, true)
      editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      editor.caretModel.moveToOffset(offset(editor.document.text))
    }
    return editor
  }

  fun restore() {
    settings.contextSharingMode = ContextSharingMode.Unknown
    Files.write(path, original)
    SwingUtilities.invokeAndWait {
      FileEditorManager.getInstance(project).closeFile(file)
      FileDocumentManager.getInstance().getDocument(file)?.let { FileDocumentManager.getInstance().reloadFromDisk(it, project) }
    }
  }
}

/** Writes [bytes] back to [path] and drops what its document still holds, so no later save writes it again. */
fun restoreFile(project: Project, path: Path, bytes: ByteArray) {
  Files.write(path, bytes)
  val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
  SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().getDocument(file)?.let { FileDocumentManager.getInstance().reloadFromDisk(it, project) } }
}
