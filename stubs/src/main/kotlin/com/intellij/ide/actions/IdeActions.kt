// Stand-in for the IntelliJ Platform's IDE actions (host, not served): file creation from templates, Go to File, Undo and Redo.
package com.intellij.ide.actions

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import javax.swing.JFileChooser

abstract class CreateFileFromTemplateAction(text: String?) : AnAction(text) {
  companion object {
    /** Makes `<name>.<extension>` in [dir] from [template], filling in `${NAME}` and `${PACKAGE_NAME}`. */
    @JvmStatic fun createFileFromTemplate(
      name: String,
      template: FileTemplate,
      dir: PsiDirectory,
      defaultTemplateProperty: String?,
      openFile: Boolean,
    ): PsiFile? {
      // Without the Java package service: the folder's path below the source root that holds it.
      val packageName = runCatching { JavaDirectoryService.getInstance()?.getPackage(dir)?.qualifiedName }.getOrNull()
        ?: ModuleManager.getInstance(dir.project).modules.flatMap { ModuleRootManager.getInstance(it).sourceRoots.asList() }
          .firstNotNullOfOrNull { VfsUtilCore.getRelativePath(dir.virtualFile, it, '.') }.orEmpty()
      val text = template.text.lines().filterNot { it.trimStart().startsWith("#parse") }.joinToString("\n")
        .replace("\${NAME}", name).replace("\${PACKAGE_NAME}", packageName)
      val file = PsiFileFactory.getInstance(dir.project).createFileFromText("$name.${template.extension}", text)
      val created = dir.add(file) as? PsiFile ?: return null
      if (openFile) created.virtualFile?.let { FileEditorManager.getInstance(dir.project).openFile(it, true) }
      return created
    }
  }
}

/** Asks for a file of the project and opens it. */
class GotoFileAction : AnAction("File...") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val chooser = JFileChooser(project.basePath)
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return
    val file = LocalFileSystem.getInstance().findFileByIoFile(chooser.selectedFile) ?: return
    FileEditorManager.getInstance(project).openFile(file, true)
  }
}

/** Undoes the last edit in the editor of the event. */
class UndoAction : AnAction("Undo") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = (e.getData(CommonDataKeys.EDITOR) as? EditorImpl)?.canUndo() == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    if (editor.canUndo()) e.project?.let { UndoManager.getInstance(it).undone() }
    editor.undo()
  }
}

/** Redoes the last undone edit in the editor of the event. */
class RedoAction : AnAction("Redo") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = (e.getData(CommonDataKeys.EDITOR) as? EditorImpl)?.canRedo() == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    if (editor.canRedo()) e.project?.let { UndoManager.getInstance(it).redone() }
    editor.redo()
  }
}
