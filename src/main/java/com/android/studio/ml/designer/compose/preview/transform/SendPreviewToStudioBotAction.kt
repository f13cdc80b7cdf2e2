/*
 * Lets the user describe a change to a rendered Compose preview and sends that request to the
 * active model's transform service. update hides the action unless Studio Bot is available, the
 * project allows context and the selected file is not AI-excluded. actionPerformed resolves the
 * preview's scene manager, source file, enclosing function and rendered image, then opens a query
 * balloon. Each query runs on a worker coroutine scoped to the scene manager and sends the file,
 * the function's range, a prompt and optionally a PNG of the render. On the EDT, failures become
 * an error notification and a successful response opens a diff session.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.bot.diff.BotDiffUtils
import com.android.studio.ml.designer.compose.utils.showErrorNotification
import com.android.studio.ml.util.Blob
import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.compose.preview.util.containingFile
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.android.tools.preview.PreviewElementInstance
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.PsiTreeUtil
import icons.SmlIcons
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtFunction

internal class SendPreviewToStudioBotAction :
  AnAction(StudioGeminiBundle.message("designer.action.send.preview.to.gemini")) {
    /**
     * The action starts hidden, so any early return leaves it hidden. When the context has no
     * virtual file, the exclusion check is skipped and the action is still shown.
     */
    override fun update(e: AnActionEvent) {
        super.update(e)
        // Disabled by default
        e.presentation.setEnabledAndVisible(false)

        val studioBot = StudioBot.getInstance()
        if (!studioBot.isAvailable()) {
            return
        }

        val project = e.project ?: return
        if (!studioBot.isContextAllowed(project)) {
            return
        }

        e.getData(CommonDataKeys.VIRTUAL_FILE)?.let {
            // A backed file is unwrapped to its origin so the exclusion check applies to the
            // underlying file on disk.
            val virtualFile = if (it is BackedVirtualFile) {
                it.originFile
            } else {
                it
            }

            if (StudioBot.getInstance().aiExcludeService(project).isFileExcluded(virtualFile)) {
                return
            }
        }

        e.presentation.setEnabledAndVisible(true)
    }

    /**
     * update runs off the EDT, where it queries the Studio Bot services.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val surface = e.getData(DesignerDataKeys.DESIGN_SURFACE) as? NlDesignSurface ?: return
        val model = surface.selectionModel.primary?.model
        // The primary selection's model is tried first, then the scene view under the mouse. If
        // neither yields a LayoutlibSceneManager, the action does nothing.
        val sceneManager =
            model?.let { surface.getSceneManager(it) as? LayoutlibSceneManager }
                ?: surface.sceneViewAtMousePosition?.sceneManager as? LayoutlibSceneManager
                ?: return

        val previewInstance =
            sceneManager.model
                .dataProvider
                ?.getData(PREVIEW_ELEMENT_INSTANCE) as? PreviewElementInstance
                ?: return

        val file = previewInstance.containingFile ?: return
        // A smart pointer keeps the file reachable from the later worker coroutine even if the PSI
        // is reparsed in between.
        val filePointer: SmartPsiElementPointer<PsiFile> = file.createSmartPointer() ?: return
        val previewBody = previewInstance.previewBody ?: return
        // With strict set to true, the search starts above the body element, so the nearest
        // enclosing KtFunction is chosen. Its range later becomes the caret selection sent to the
        // model.
        val previewFunction =
            previewBody.element?.let {
                PsiTreeUtil.getParentOfType(it, KtFunction::class.java, true)
            } ?: return
        // Without a render result or rendered image there is nothing to attach, so the action
        // stops silently.
        val renderResult = sceneManager.renderResult ?: return
        val image = renderResult.renderedImage?.copy ?: return

        // The scene manager is passed as the Disposable that scopes each query's coroutine.
        showBalloon(previewFunction, filePointer, image, sceneManager, e.dataContext)
    }

    private fun showBalloon(
        previewFunction: KtFunction,
        filePointer: SmartPsiElementPointer<PsiFile>,
        image: BufferedImage,
        diffDisposable: Disposable,
        dataContext: DataContext,
    ) {
        ContextualEditorBalloon.contextualEditorBalloon {
                register(
                    StudioGeminiBundle.message("designer.circle.to.fix.balloon.title"),
                    SmlIcons.AskStudioBot,
                    StudioGeminiBundle.message("designer.circle.to.fix.balloon.placeholder"),
                ) { query ->
                    AndroidCoroutineScope(diffDisposable).launch(AndroidDispatchers.workerThread) {
                        // The file and the function's range are read when the query is submitted,
                        // not when the action was invoked. PSI access off the EDT needs the read
                        // action.
                        val file = filePointer.virtualFile
                        val selectionRange = readAction { previewFunction.textRange }
                        val fileContext =
                            FileContext(
                                file,
                                MimeType.KOTLIN,
                                listOf(
                                    FileContext.CaretInfo(
                                        selectionRange.startOffset,
                                        selectionRange,
                                    )
                                ),
                            )

                        // The user's text is trimmed before being embedded after the fixed
                        // instructions.
                        val accumulatedPrompt =
                            """
You are provided with a Compose code file, a specific `@Preview` Composable function within that file, and an image of its rendered preview.
Your task is to modify the code of the underlying Composable function being previewed to achieve the effect described in the user query.

User Query: ${query.trim()}
"""

                        // The PNG is attached only when this flag is on; otherwise the request
                        // carries just the prompt and the file context.
                        val imageFromSurface =
                            if (StudioFlags.ADD_PREVIEW_IMAGE_TO_AI_REQUEST_FOR_CODE_GENERATION.get())
                                Blob(
                                    image.getImageBytes(),
                                    MimeType.PNG,
                                )
                            else null

                        val request =
                            TransformRequest.CustomTransform(
                                accumulatedPrompt,
                                listOf(fileContext),
                                image = imageFromSurface,
                            )

                        val project = filePointer.project
                        // getOrThrow turns a failed result into an exception for the handlers
                        // below. A CancellationException, such as from the cancellable progress,
                        // is rethrown first so it never reaches the generic handler.
                        val response =
                            try {
                                withBackgroundProgress(
                                    project,
                                    SmlBundle.message(
                                        "sml.studiobot.ask.transform.progress.message"
                                    ),
                                    cancellable = true,
                                ) {
                                    ModelProvider.activeModelProvider()
                                        .transformService
                                        .transform(request, project)
                                        .getOrThrow()
                                }
                            } catch (e: CancellationException) {
                                // The user cancelled the progress: no error is shown.
                                throw e
                            } catch (t: Throwable) {
                                // This is reached for any other failure: the error is shown on the
                                // EDT and the coroutine ends without opening a diff.
                                withContext(Dispatchers.EDT) {
                                    showTransformRequestErrorNotification(project, t)
                                }
                                return@launch
                            }

                        // The diff session is opened on the EDT only after a successful response.
                        withContext(Dispatchers.EDT) {
                            BotDiffUtils.showTransformSession(project, response)
                        }
                    }
                }
            }
            .show(dataContext)
    }
}

/**
 * Show an error balloon in the IDE for a failed transform request.
 */
internal fun showTransformRequestErrorNotification(project: Project?, exception: Throwable?) {
  // The localized body comes first, followed by the exception message if there is one. For
  // example, a message of "timeout" yields the body followed by " timeout", while a null exception
  // or message yields the body alone.
  val errorMessage = buildString {
    append(StudioGeminiBundle.message("designer.circle.to.fix.balloon.error.body"))
    exception?.message?.let { append(" $it") }
  }
  showErrorNotification(errorMessage, project)
}

/**
 * Encodes the image as PNG.
 */
internal fun BufferedImage.getImageBytes(): ByteArray {
  // The stream grows beyond this initial capacity as needed, and its bytes are the complete PNG
  // encoding.
  val thumbnailByteArray = ByteArrayOutputStream(DEFAULT_BUFFER_SIZE)
  ImageIO.write(this, "png", thumbnailByteArray)
  return thumbnailByteArray.toByteArray()
}
