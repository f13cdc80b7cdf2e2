package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider

import org.jetbrains.annotations.VisibleForTesting

/**
 * A wrapper around [ChatTimeline] to manage the view state and configuration based on an instance
 * of a [ComposeTimelineController].
 */
@Composable
fun ChatTimeline(controller: ComposeTimelineController, modifier: Modifier = Modifier) {
  // Recomposes whenever the controller emits a new state; the flow's current value is used for the
  // first composition.
  val state by controller.timelineState.collectAsState()
  val provider = ProjectProvider.wrap(controller.project)
  val studioBotFlags = controller.studioBotFlags

  // remember(controller) keeps the same lambda across recompositions, so children get a stable
  // parameter and can skip recomposing. A new lambda is made only when the controller changes.
  val onSubmitClick = remember(controller) { { controller.submitUserQuery() } }

  val onAttachClick = remember(controller) { { controller.attachFile() } }

  val onAppearanceAnimationComplete =
    remember(controller) { { controller.appearanceAnimationCompleted() } }

  // Adding and removing chunk actions both go to the same controller, so actions registered on add
  // are removed on dispose.
  val onChunkActionsAdded =
    remember(controller) { { actions: List<ChunkAction> -> controller.registerChunkActions(actions) } }

  val onChunkActionsDisposed =
    remember(controller) { { actions: List<ChunkAction> -> controller.unregisterChunkActions(actions) } }

  ChatTimeline(
    timelineState = state,
    projectProvider = provider,
    studioBotFlags = studioBotFlags,
    onSubmitClick = onSubmitClick,
    onAttachClick = onAttachClick,
    onAppearanceAnimationComplete = onAppearanceAnimationComplete,
    modifier = modifier,
    onChunkActionsAdded = onChunkActionsAdded,
    onChunkActionsDisposed = onChunkActionsDisposed,
  )
}

/**
 * A composable function that displays a Chat Timeline UI. Entry point for compose implementation of
 * Chat UI
 *
 * @param timelineState The [com.android.studio.ml.bot.ui.compose.timeline.TimelineState] to
 *   display; a loading indicator is shown unless it is [TimelineState.Content].
 * @param onSubmitClick A lambda function to be invoked when the submit button is clicked.
 * @param onAttachClick A lambda function to be invoked when the Image attach button is clicked.
 * @param modifier A [Modifier] instance for customizing the layout and appearance.
 */
@VisibleForTesting
@Composable
fun ChatTimeline(
  timelineState: TimelineState,
  projectProvider: ProjectProvider,
  studioBotFlags: StudioBotFlags,
  onSubmitClick: () -> Unit,
  onAttachClick: () -> Unit,
  onAppearanceAnimationComplete: () -> Unit,
  modifier: Modifier = Modifier,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit = {},
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit = {},
) {
  // Every state other than Content shows the loading indicator. The two test tags let UI tests
  // tell the branches apart.
  when (timelineState) {
    is TimelineState.Content ->
      TimelineContent(
        timelineState = timelineState,
        projectProvider = projectProvider,
        studioBotFlags = studioBotFlags,
        onSubmitClick = onSubmitClick,
        onAttachClick = onAttachClick,
        onAppearanceAnimationComplete = onAppearanceAnimationComplete,
        modifier = modifier.testTag(LayoutTags.Timeline.Content.root),
        onChunkActionsAdded = onChunkActionsAdded,
        onChunkActionsDisposed = onChunkActionsDisposed,
      )
    else -> LoadingIndicator(modifier.testTag(LayoutTags.Timeline.loadingRoot))
  }
}
