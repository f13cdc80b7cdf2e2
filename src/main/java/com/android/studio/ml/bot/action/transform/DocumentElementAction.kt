package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.psi.ElementTypeNameProvider
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.PsiTreeUtil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The document transform: asks the model for a documentation comment on the declaration at the caret (the
 * innermost one that the language's [ElementDocumentationInserter] can document) and shows the result as a diff.
 */
class DocumentElementAction(
  dispatcher: CoroutineDispatcher = Dispatchers.Default,
  botDiffLauncher: BotDiffLauncher = BotDiffLauncher(),
) : RetryableTransformAction(dispatcher, botDiffLauncher) {
  override val requiredFeatures: Set<TransformService.Feature> = setOf(TransformService.Feature.DOCUMENT_ELEMENT)

  override fun getText(e: AnActionEvent): String? =
    getDisplayQuery(e.getEditor()?.let(::targetElement)) ?: templateText

  override fun additionalVisibilityCheck(e: AnActionEvent): Boolean = e.getEditor()?.let(::targetElement) != null

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getEditor() ?: return
    val element = targetElement(editor) ?: return
    // The comment is written into a copy of the file: the review shows it against the file, which changes on accept.
    val target = PsiTreeUtil.findSameElementInCopy(element, element.containingFile.copy() as PsiFile)
    val request = TransformRequest.DocumentElement(target.createSmartPointer(), listOf(editor.fileContext()))
    doTransformAndShowResults(e, editor, request, project)
  }

  private fun targetElement(editor: EditorImpl): PsiElement? {
    val project = editor.project ?: return null
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    val inserter = MimeType.fromLanguage(psiFile.language)?.let { ElementDocumentationInserter.getInstance(it) } ?: return null
    return generateSequence(psiFile.findElementAt(editor.caretModel.offset)) { it.parent }
      .takeWhile { it !is PsiFile }
      .firstOrNull { inserter.isDocumentationTarget(it) }
  }

  companion object {
    /** The prompt that asks for the documentation of [element], or null when there is no element. */
    fun getPrompt(element: PsiElement?): String? {
      val (kind, name) = describe(element) ?: return null
      return "Write a documentation comment for the $kind${name?.let { " `$it`" } ?: ""}. " +
        "Describe what it does, its parameters and its return value. Answer with the comment only."
    }

    /** The query shown to the user for the documentation of [element], or null when there is no element. */
    fun getDisplayQuery(element: PsiElement?): String? {
      val (kind, name) = describe(element) ?: return null
      return "Document $kind${name?.let { " $it" } ?: ""}"
    }

    private fun describe(element: PsiElement?): Pair<String, String?>? {
      element ?: return null
      val language = MimeType.fromLanguage(element.language) ?: MimeType.TEXT
      return ElementTypeNameProvider.getInstance(language).getElementTypeName(element) to (element as? PsiNamedElement)?.name
    }
  }
}
