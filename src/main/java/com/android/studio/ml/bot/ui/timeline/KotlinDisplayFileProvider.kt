/*
 * Turns a chat code chunk's text into a Kotlin PSI file for display.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.parsing.KotlinParserDefinition
import org.jetbrains.kotlin.psi.KtPsiFactory

/** Generates [KtFile] instances for display to users. */
class KotlinDisplayFileProvider : DisplayFileProvider {
  override val language = MimeType.KOTLIN

  override fun getDisplayFile(
    project: Project,
    codeBlock: CodeChunk,
  ): PsiFile {
    // Using the script suffix makes the text parse as a Kotlin script, so loose top-level
    // statements in a snippet are accepted.
    return KtPsiFactory(project).createPhysicalFile(
        fileName = "${DisplayFileProvider.FILE_NAME}.${KotlinParserDefinition.STD_SCRIPT_SUFFIX}",
        text = codeBlock.text,
      )
  }
}
