/*
 * Renders the timeline body from the history state: an empty-state screen with a greeting and
 * sample queries, or the list of past messages. Both branches share the caller's visibility
 * transition and give the modifier a test tag, while the chunk-action callbacks reach only the
 * message list.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.EmptyTimeline
import com.android.studio.ml.bot.ui.compose.timeline.messages.MessagesTimeline

/**
 * Callers that don't track chunk actions can leave out the two callbacks, which default to doing
 * nothing.
 */
@Composable
internal fun TimelineHistory(
    historyState: TimelineHistoryState,
    visibilityState: MutableTransitionState<Boolean>,
    projectProvider: ProjectProvider,
    studioBotFlags: StudioBotFlags,
    onSendSuggestedQuery: (String) -> Unit,
    modifier: Modifier = Modifier,
    onChunkActionsAdded: (List<ChunkAction>) -> Unit = {},
    onChunkActionsDisposed: (List<ChunkAction>) -> Unit = {},
) {
  when (historyState) {
    is TimelineHistoryState.Empty -> {
      // Collecting the auth flow as state makes the greeting recompose whenever a new auth state
      // is emitted.
      val authState by historyState.authStateFlow.collectAsState()
      // Shows only the local part of corporate e-mail addresses.
      val userName =
        authState.requireProfileInfo().name?.removeSuffix(suffix = "@corp.example")

      // A null profile name is passed on as a null userName.
      EmptyTimeline(
        userName = userName,
        sampleQueries = historyState.sampleQueries,
        visibilityState = visibilityState,
        onSendSuggestedQuery = onSendSuggestedQuery,
        modifier = modifier.testTag(tag = LayoutTags.Timeline.Content.EmptyState.root),
      )
    }
    is TimelineHistoryState.WithMessages -> {
      // The scroll state is taken from the history state rather than created here, so scroll
      // position is kept with the messages it belongs to.
      MessagesTimeline(
        history = historyState.messages,
        lazyScrollState = historyState.lazyScrollState,
        projectProvider = projectProvider,
        studioBotFlags = studioBotFlags,
        visibilityState = visibilityState,
        modifier = modifier.testTag(tag = LayoutTags.Timeline.Content.History.root),
        onChunkActionsAdded = onChunkActionsAdded,
        onChunkActionsDisposed = onChunkActionsDisposed,
      )
    }
  }
}
