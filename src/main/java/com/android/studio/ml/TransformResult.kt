package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.intellij.openapi.util.UserDataHolderBase

/**
 * What the model made of [originalRequest]: the [modifiedFiles], the query as shown to the user
 * ([displayQuery]), how often the request was regenerated and back-end [metadata]. Back ends keep
 * their session data as user data.
 */
class TransformResult(
  val originalRequest: TransformRequest,
  val displayQuery: String = "",
  val modifiedFiles: List<ModifiedFile> = emptyList(),
  val regenerationCount: Int = 0,
  val slashCommand: TransformSlashCommand? = null,
  val metadata: Map<String, Any?> = emptyMap(),
) : UserDataHolderBase()
