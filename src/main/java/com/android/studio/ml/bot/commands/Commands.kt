/*
 * Lets command implementations fire registered IDE actions as though they were invoked from the
 * project's current editor. runAction either resolves an action by ID or takes one directly,
 * builds a DataContext with createDataContext, and performs the action inside a write command. It
 * then returns a Result whose message is the caller's description or the action's own text.
 * Because these are interface default bodies, every implementer shares this behavior.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.getFileEditor
import com.android.studio.ml.bot.getPsiFile
import com.android.studio.ml.bot.getTextEditor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.EditorWindowHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.ComponentUtil
import java.awt.Component

interface Commands {
  /**
   * When no action is registered under the ID, an error Result naming the ID is returned instead
   * of throwing.
   */
  fun runAction(environment: Environment, id: String, description: String = ""): Result {
    val action =
      ActionManager.getInstance().getAction(id)
        ?: return Result("Can't find IDE action with ID $id")
    return runAction(environment, action, description)
  }

  fun runAction(
    environment: Environment,
    action: AnAction,
    description: String = ""
  ): Result {
    // A non-empty description wins; an empty one falls back to the template text, so passing ""
    // for an action titled "Reformat Code" replies "Reformat Code".
    val reply = description.ifEmpty { action.templatePresentation.text }
    val project = environment.project
    WriteCommandAction.runWriteCommandAction(project) {
      // The context is built inside the write command, so it reflects the editor that is current
      // when the action runs. The call is synchronous, so the reply is returned only after
      // actionPerformed finishes.
      val dataContext = createDataContext(project)
      val event = AnActionEvent.createFromDataContext("unknown", null, dataContext)
      action.actionPerformed(event)
    }
    return Result(reply!!)
  }

  // Creates a data context for the project's current editor
  fun createDataContext(project: Project): DataContext {
    // Both lookups are forwarded; the overload below prefers the text editor and falls back to the
    // file editor only when there is none.
    val editor = project.getTextEditor()
    val fileEditor = project.getFileEditor()
    return createDataContext(project, editor, fileEditor)
  }
  fun createDataContext(
    project: Project,
    textEditor: Editor?,
    fileEditor: FileEditor?
  ): DataContext {
    // Precedence: a text editor yields the richest context, a file editor yields only project and
    // file, and having neither yields a plain project context.
    if (textEditor != null) {
      val builder =
        SimpleDataContext.builder()
          .add(CommonDataKeys.PROJECT, project)
          .add(CommonDataKeys.EDITOR, textEditor)
          .add(
            PlatformCoreDataKeys.CONTEXT_COMPONENT,
            textEditor.contentComponent
          )
          .add(CommonDataKeys.CARET, textEditor.caretModel.currentCaret)
      val component: Component = textEditor.component
      // The EditorWindow key is added only when the editor's component sits inside an
      // EditorWindowHolder ancestor.
      val parent =
        ComponentUtil.getParentOfType(EditorWindowHolder::class.java, component)
      if (parent != null) {
        builder.add(EditorWindow.DATA_KEY, parent.editorWindow)
      }
      // The virtual file and PSI file are each added only when they resolve, so actions find those
      // keys absent rather than bound to null.
      val file = FileDocumentManager.getInstance().getFile(textEditor.document)
      if (file != null) {
        builder.add(CommonDataKeys.VIRTUAL_FILE, file)
        val psiFile: PsiFile? = file.getPsiFile(project)
        if (psiFile != null) {
          builder.add(CommonDataKeys.PSI_FILE, psiFile)
        }
      }
      return builder.build()
    } else if (fileEditor != null) {
      val builder =
        SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project)

      val file = fileEditor.file
      builder.add(CommonDataKeys.VIRTUAL_FILE, file)
      return builder.build()
    }
    return SimpleDataContext.getProjectContext(project)
  }
}
