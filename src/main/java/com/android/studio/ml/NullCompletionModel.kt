/*
 * Completion model that supports no language and answers every request with the empty response.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

object NullCompletionModel : CompletionModel {
  override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse =
    SmlCodeCompletionResponse.EMPTY

  override fun isSupportedLanguage(mimeType: MimeType): Boolean = false

  /**
   * No members are overridden, so every flag keeps its interface default.
   */
  override fun flags(): CompletionFlags = object : CompletionFlags {}
}
