package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * A helper type to generate [PsiFile]s used to display code blocks.
 *
 * Extension point implementers are responsible of generating a file based on the provided language.
 */
interface DisplayFileProvider {
  /**
   * Language owned by the provider.
   */
  val language: MimeType

  /**
   * Generates a [PsiFile] holding the [codeBlock] contents.
   *
   * The file type can affect enabled features in the code block.
   */
  fun getDisplayFile(project: Project, codeBlock: CodeChunk): PsiFile

  companion object {
    /**
     * Returns a [DisplayFileProvider] that is appropriate to [language].
     */
    fun getInstance(language: MimeType): DisplayFileProvider {
      // An exact language match wins over its base language. Only if neither is registered is a
      // default provider built. With duplicates, the first registered extension is used.
      return EP_NAME.extensionList.find { it.language == language }
        ?: EP_NAME.extensionList.find { it.language == base(language)} //  use the base language as fallback.
        ?: DefaultDisplayFileProvider(language) // default provider, as no matching extension is registered.
    }

    /**
     * Constant name for the provided display files.
     */
    const val FILE_NAME = "aiplugin-snippet-from-model"

    /**
     * This id must match the extension point declared in the plugin descriptor, or the extension
     * list stays empty and every language falls through to the default provider.
     */
    val EP_NAME: ExtensionPointName<DisplayFileProvider> =
      ExtensionPointName.create("com.android.sml.displayFileProvider")
  }
}
