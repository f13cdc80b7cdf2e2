package com.android.studio.ml.aiexclude

import com.intellij.openapi.vcs.changes.ignore.lang.IgnoreFileType

/** Represents the .aiexclude file type. */
object AiExcludeFileType : IgnoreFileType(AiExcludeLanguage.INSTANCE)
