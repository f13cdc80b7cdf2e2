package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project

import kotlinx.coroutines.flow.StateFlow

/**
 * An interface for controlling user interactions with the Compose Timeline UI.
 *
 * This interface defines the actions available to users as they interact with the chat timeline.
 * Implementations of this interface are responsible for handling these actions,
 * communicating with the underlying data model (e.g. chat history, assistant messages),
 * and updating the UI accordingly.
 */
interface ComposeTimelineController {

  /**
   * ChatTimeline collects this; any state other than Content renders as a loading indicator.
   */
  val timelineState: StateFlow<TimelineState>

  /**
   * whether the "Clear History" (deleting previous conversation) button should be enabled for this
   * chat.
   */
  val canClearHistory: Boolean

  /**
   * ChatTimeline wraps this in a ProjectProvider for the composables below it.
   */
  val project: Project

  val studioBotFlags: StudioBotFlags

  /** Responds to a user's request to submit their written question. */
  fun submitUserQuery()

  /** Submits an externally triggered query. */
  fun submitExternalQuery(prompt: Prompt, displayText: String)

  /** Responds to a user's request to attach an image to their written prompt. */
  fun attachFile()

  /**
   * Called by the timeline UI when its appearance animation finishes.
   */
  fun appearanceAnimationCompleted()

  /** Adds an action to the context menu of a selected chunk */
  fun registerChunkActions(actions: List<ChunkAction>)

  /** Removes an action from the context menu of a selected chunk */
  fun unregisterChunkActions(actions: List<ChunkAction>)
}
