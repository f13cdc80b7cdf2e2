package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile

/** Thrown when a prompt would use files that `.aiexclude` rules keep away from the model. */
class AiExcludeException(val files: Collection<VirtualFile> = emptyList()) :
  RuntimeException(
    if (files.isEmpty()) "Files excluded from AI use"
    else "Files excluded from AI use: ${files.joinToString { it.path }}"
  )
