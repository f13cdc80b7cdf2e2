package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The IDE context a chat prompt starts with: the file of the selected editor and the user's
 * selection in it. Empty unless the user allows context sharing for the project; files excluded by
 * `.aiexclude` are never included.
 */
object ChatContextProvider {
  sealed class ContextPiece {
    abstract val filesUsed: List<VirtualFile>
  }

  /** A whole file sent as context. */
  data class FileContextPiece(val file: VirtualFile) : ContextPiece() {
    override val filesUsed: List<VirtualFile> get() = listOf(file)
  }

  /** A fact stated in text, taken from [filesUsed]. */
  data class TextContextPiece(val text: String, override val filesUsed: List<VirtualFile>) : ContextPiece()

  fun getContext(project: Project): List<ContextPiece> {
    if (!service<StudioBotAppSettings>().isContextSharingEnabled(project)) return emptyList()
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return emptyList()
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return emptyList()
    if (!file.isInLocalFileSystem || StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)) {
      return emptyList()
    }
    val selection = ReadAction.compute<String?, Throwable> { editor.selectionModel.selectedText }
    return buildList {
      add(FileContextPiece(file))
      if (!selection.isNullOrBlank()) {
        add(TextContextPiece("The user has selected this code in ${file.name}:\n$selection", listOf(file)))
      }
    }
  }
}
