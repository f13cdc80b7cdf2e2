package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.extension
import com.android.tools.idea.studiobot.mimetype.fileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.util.LocalTimeCounter

/**
 * Default display file provider to be used when none is registered.
 *
 * This generates a [PsiFile] out of the given snippet using the language information.
 */
class DefaultDisplayFileProvider(override val language: MimeType) :
  DisplayFileProvider {

  /**
   * A null or empty extension becomes "txt" and an unknown file type becomes plain text, so every
   * language still yields a named file. The two trailing flags enable PSI events and mark the file
   * as a copy.
   */
  override fun getDisplayFile(project: Project, codeBlock: CodeChunk): PsiFile =
    PsiFileFactory.getInstance(project).createFileFromText(
      "${DisplayFileProvider.FILE_NAME}.${extension(language).orEmpty().ifEmpty { "txt" }}",
      fileType(language) ?: PlainTextFileType.INSTANCE,
      codeBlock.text,
      LocalTimeCounter.currentTime(),
      true,
      true,
    )
}
