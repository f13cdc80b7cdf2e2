package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.Disposable

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A generic interface for handling incoming AI conversation events.
 * 
 * This abstraction allows different components to define their own logic for processing
 * the events (e.g. handling replies, updating state flows),
 * while sharing a common contract for incoming data.
 */
public interface ConversationCollector: Disposable {
    public val newMessagesFlow: Flow<ComposeMessage>

    /**
     * A StateFlow, so observers can read the current busy value and also watch it change.
     */
    public val isBusyReceiving: StateFlow<Boolean>

    /**
     * Suspends, so the caller waits until each event has been handled.
     */
    public suspend fun onConversationEvent(event: SmlConversation)
}
