@file:JvmName("PromptLibraryActionGroupKt")

package com.android.studio.ml.templates

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.action.DefaultCodeSelectionExtractor
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project

/**
 * Needs a file in the data context, allowed context and a file that is not AI-excluded. No editor
 * is required.
 */
@JvmName("isAllowed")
fun isAllowed(e: AnActionEvent, project: Project): Boolean {
  return (StudioBot.getInstance().isAvailable() &&
    StudioBotFlags.isPromptLibraryEnabled() &&
    run virtualFile@{
      // Returns false from this run block only, making the whole check false.
      val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return@virtualFile false
      StudioBot.getInstance().isContextAllowed(project) &&
        !StudioBot.getInstance().aiExcludeService(project).isFileExcluded(virtualFile)
    })
}

/**
 * Needs an editor, a file and a resolvable mime type.
 */
@JvmName("isAvailable")
fun isAvailable(e: AnActionEvent, project: Project): Boolean =
  StudioBot.getInstance().isAvailable() &&
    StudioBotFlags.isPromptLibraryEnabled() &&
    run editor@{
      val editor = e.getData(CommonDataKeys.EDITOR) ?: return@editor false
      val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return@editor false

      val mimeType = MimeType.forVirtualFile(project, virtualFile) ?: return@editor false
      val extractor = CodeSelectionExtractor.getInstance(mimeType)
      val wholeSelector = CodeSelectionUtils.getSelectedTextOrNull(editor)

      // When the mime type maps to the default extractor, the editor must have a text selection.
      if (extractor is DefaultCodeSelectionExtractor && wholeSelector == null) {
        return@editor false
      }

      true
    }
