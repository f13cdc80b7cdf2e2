package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile

/** Tells whether files of a project may be sent to the model, following `.aiexclude` rules. */
interface AiExcludeService {
  enum class ExclusionStatus {
    /** The file may be used. */
    ALLOWED,
    /** An `.aiexclude` rule blocks the file. */
    EXCLUDED,
    /** The rules are still being indexed, so the answer is not known yet. */
    INDEXING,
    /** The file is outside the project and its version control roots. */
    NOT_IN_PROJECT_OR_VCS,
  }

  /** True when [file] must not be sent to the model. */
  fun isFileExcluded(file: VirtualFile): Boolean

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus
}
