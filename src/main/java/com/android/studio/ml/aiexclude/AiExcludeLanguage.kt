package com.android.studio.ml.aiexclude

import com.intellij.openapi.vcs.changes.ignore.lang.IgnoreFileType
import com.intellij.openapi.vcs.changes.ignore.lang.IgnoreLanguage

/** Represents the .aiexclude file language, used to provide a singular [AiExcludeFileType].  */
class AiExcludeLanguage private constructor() : IgnoreLanguage("AiExclude", "aiexclude") {
  /**
   * Always returns the single AiExcludeFileType, so every .aiexclude file maps to one file type.
   */
  override fun getFileType(): IgnoreFileType {
    return AiExcludeFileType
  }

  companion object {
    /**
     * The private constructor makes this the only instance, which AiExcludeFileType hands to its
     * superclass.
     */
    val INSTANCE: AiExcludeLanguage = AiExcludeLanguage()
  }
}
