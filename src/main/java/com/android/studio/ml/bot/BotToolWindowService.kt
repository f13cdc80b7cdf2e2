package com.android.studio.ml.bot

import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/**
 * Communicates events for the StudioBot tool window.
 */
interface BotToolWindowService {
  /** Event flow for requests to stage queries in the tool window. */
  val stageQueryRequests: Flow<StageQueryRequest>

  /** Event flow for requests to send queries to the tool window. */
  val sendQueryRequests: Flow<SendQueryRequest>

  /**
   * Requests the tool window to stage [query] with its [attachments].
   */
  fun stageQueryInToolWindow(query: String, attachments: List<Blob>)

  /**
   * Requests the tool window to send [prompt], showing [displayText] as the query.
   */
  fun sendQuery(prompt: Prompt, displayText: String)
}
