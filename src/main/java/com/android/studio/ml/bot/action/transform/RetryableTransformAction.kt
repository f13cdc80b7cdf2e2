/*
 * Runs a model-backed code transform for the current editor and shows the result as a diff, with a
 * retry offered when the transform fails or changes nothing. `update` first checks whether the
 * action is visible: the editor action group, the transform flag, the required features, a
 * writable file and a supported language. It then enables the action only if the file is not
 * excluded and context is allowed. Subclasses supply the text, the required features and an extra
 * visibility check, build a request (often from `fileContext`) and call
 * `doTransformAndShowResults`. A retry re-enters that method with the same event, editor and
 * request.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.codeFloatingToolbar.CodeFloatingToolbar
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base [AnAction] which utilizes Gemini for its functionality.
 *
 * When a transform fails or returns no changes, the user is notified and offered a retry.
 */
abstract class RetryableTransformAction(
  private val dispatcher: CoroutineDispatcher,
  private val botDiffLauncher: BotDiffLauncher,
) : DumbAwareAction() {
  @RequiresEdt protected abstract fun getText(e: AnActionEvent): String?

  @RequiresEdt protected abstract val requiredFeatures: Set<TransformService.Feature>

  @RequiresEdt protected open fun additionalVisibilityCheck(e: AnActionEvent): Boolean = true

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    // Start hidden and disabled so that each early return for a missing project or editor leaves
    // the action off.
    e.presentation.isEnabledAndVisible = false
    val project = e.project ?: return
    val editor = e.getEditor() ?: return
    e.presentation.isVisible =
      GeminiEditorActionGroup.isEditorActionGroupVisible(e) &&
        isVisible(editor) &&
        additionalVisibilityCheck(e)
    // Visibility is evaluated first, so `isEnabled` is only reached after `isVisible` has
    // confirmed a non-null, writable virtual file.
    e.presentation.isEnabled = e.presentation.isVisible && isEnabled(project, editor.virtualFile)
    e.presentation.text = getText(e)
  }

  protected fun doTransformAndShowResults(
    e: AnActionEvent,
    editor: EditorImpl,
    req: TransformRequest,
    project: Project,
  ) {
    // The coroutine scope is tied to the editor's disposable and runs on the injected dispatcher
    // rather than the EDT.
    editor.disposable.createCoroutineScope(dispatcher).launch {
      val result =
        withBackgroundProgress(
          project,
          SmlBundle.message("sml.studiobot.ask.transform.progress.message"),
          cancellable = true,
        ) {
          // The call runs under a cancellable background progress indicator, and its `Result` is
          // folded below into a success branch or a failure branch.
          ModelProvider.activeModelProvider().transformService.transform(req, project)
        }
      result.fold(
        onSuccess = { transformResult ->
          if (transformResult.modifiedFiles.isEmpty()) {
            thisLogger()
              .warn("Gemini returned the identity transformation.")
            notifyTransformInfo(project, e.presentation.text, "sml.studiobot.transform.empty") {
              doTransformAndShowResults(e, editor, req, project)
            }
          } else {
            // The toolbar and the diff session are UI work, so they switch to the EDT because the
            // surrounding coroutine runs on `dispatcher`.
            withContext(Dispatchers.EDT) {
              CodeFloatingToolbar.getToolbar(editor)?.scheduleHide()
              botDiffLauncher.showTransformSession(project, transformResult)
            }
          }
        },
        onFailure = { throwable ->
          val error = if (ApplicationManager.getApplication().isUnitTestMode) null else throwable
          thisLogger()
            .warn("Gemini failed to return a valid transformation!", error)
          notifyTransformError(
            project,
            e.presentation.text,
            "sml.studiobot.transform.error",
            throwable,
          ) {
            // Each retry launches a fresh coroutine with the unchanged request, so a retry can
            // itself fail and offer yet another retry.
            doTransformAndShowResults(e, editor, req, project)
          }
        },
      )
    }
  }

  /**
   * Throws `IllegalArgumentException` when the editor has no project, the document has no PSI
   * file, or the file's language has no `MimeType`. The context holds one caret entry built from
   * the primary caret offset and the current selection range.
   */
  @RequiresEdt
  protected fun EditorEx.fileContext(): FileContext {
    val project = requireNotNull(this.project)
    val psiFile =
      requireNotNull(PsiDocumentManager.getInstance(project).getPsiFile(this.document))
    val lang =
      requireNotNull(MimeType.fromLanguage(psiFile.language)) {
        "No MimeType for language: ${psiFile.language}!"
      }
    val caretInfo = FileContext.CaretInfo(caretModel.offset, CodeSelectionUtils.getSelectionRange(this))
    return FileContext(psiFile.virtualFile, lang, listOf(caretInfo), null)
  }

  /**
   * Editors that are not `EditorImpl` yield null, which leaves the action hidden and disabled in
   * `update`.
   */
  protected fun AnActionEvent.getEditor() = getData(CommonDataKeys.EDITOR) as? EditorImpl

  /**
   * Returns false when transforms are flagged off, when any required feature is unsupported, when
   * the file is missing or read-only, or when the language is unknown or unsupported. The elvis
   * operator turns a null language into false.
   */
  private fun isVisible(e: EditorImpl): Boolean {
    val transformService = ModelProvider.activeModelProvider().transformService
    return if (StudioBotFlags.areTransformsEnabled()) {
      val hasAllTransforms = requiredFeatures.all { transformService.supportsFeature(it) }
      hasAllTransforms &&
        e.virtualFile != null &&
        e.virtualFile.isWritable &&
        getLanguage(e)?.let { language ->
          transformService.supportsLanguage(language)
        } ?: false
    } else {
      false
    }
  }
}

/**
 * Disables the action when the AI exclusion service excludes the file or when context is not
 * allowed for the project.
 */
private fun isEnabled(project: Project, file: VirtualFile): Boolean =
  with(service<StudioBot>()) {
    !aiExcludeService(project).isFileExcluded(file) && isContextAllowed(project)
  }
