package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/** The model interface for transform requests: changing code in the editor. */
interface TransformService {
  enum class Feature {
    /** Generating new code at the caret. */
    GENERATE_CODE,
    /** Changing code following the user's own instruction. */
    CUSTOM_TRANSFORMATION,
    /** Changing code with a slash command. */
    SLASH_COMMAND,
    /** Writing the documentation comment of a declaration. */
    DOCUMENT_ELEMENT,
  }

  fun supportsFeature(feature: Feature): Boolean

  /** Whether code in [mimeType] can be transformed; by default whenever any feature is supported. */
  fun supportsLanguage(mimeType: MimeType): Boolean = Feature.entries.any { supportsFeature(it) }

  suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult>

  /** Changes [previousResult] further following [query]. */
  suspend fun refine(query: String, previousResult: TransformResult): Result<TransformResult>

  /** Makes a new result for the request of [previousResult]. */
  suspend fun regenerate(previousResult: TransformResult): Result<TransformResult>

  /** Reports what the user did in a finished session. */
  fun reportSession(transformSessionReport: TransformSessionReport)

  /** The slash commands this service offers; none by default. */
  fun slashCommands(): List<TransformSlashCommand> = emptyList()
}
