package com.android.studio.ml.bot

import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach

/** A request to put [query] (with [attachments]) into the query field of the chat tool window. */
data class StageQueryRequest(
  val query: String,
  val attachments: List<Blob>? = null,
  val timestamp: Long = System.nanoTime(),
)

/** A request to send [prompt] to the chat, shown as [displayText]; [timestamp] tells requests apart. */
data class SendQueryRequest(val prompt: Prompt, val displayText: String, val timestamp: Long)

/**
 * Keeps the latest request of each kind until a receiver takes it, so a tool window that opens after the request (the
 * usual case: the sender opens it) still receives it, and a timeline made later does not receive it again.
 */
class BotToolWindowServiceImpl : BotToolWindowService {
  private val stageRequests = MutableStateFlow<StageQueryRequest?>(null)
  private val sendRequests = MutableStateFlow<SendQueryRequest?>(null)

  override val stageQueryRequests: Flow<StageQueryRequest> = stageRequests.filterNotNull().onEach { stageRequests.compareAndSet(it, null) }
  override val sendQueryRequests: Flow<SendQueryRequest> = sendRequests.filterNotNull().onEach { sendRequests.compareAndSet(it, null) }

  override fun stageQueryInToolWindow(query: String, attachments: List<Blob>) {
    stageRequests.value = StageQueryRequest(query, attachments)
  }

  override fun sendQuery(prompt: Prompt, displayText: String) {
    sendRequests.value = SendQueryRequest(prompt, displayText, System.nanoTime())
  }
}
