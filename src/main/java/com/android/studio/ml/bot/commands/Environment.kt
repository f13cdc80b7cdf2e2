/*
 * Bundles the project, query history and EDT coroutine context passed to each command's perform
 * method.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext

open class Environment(
  val project: Project,
  val queryHistory: List<QueryHistoryEntry>,
  val edtDispatcher: CoroutineContext
)
