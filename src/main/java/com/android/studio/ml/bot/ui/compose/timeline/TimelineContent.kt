/*
 * Holds the query box state and the two shapes of the conversation state, and renders the loaded
 * timeline: the conversation area, then the history popup when it is open, the attachment names,
 * and finally the text field with Attach and Send. All input state lives in QueryBoxState, which
 * the controller passes along unchanged on each publish, so this composable reads and writes it
 * directly. Submission itself goes back through onSubmitClick. Keys in the text field drive both
 * sending and the history popup.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.LinkText
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.jewel.ui.component.Text

/** What the query box holds: the text being typed, its attachments, and the past queries for the history popup. */
class QueryBoxState {
  /**
   * The controller reads and clears this text when a query is submitted.
   */
  val text: MutableState<String> = mutableStateOf("")
  val attachments: SnapshotStateList<Attachment> = mutableStateListOf()
  /**
   * This list is rebuilt on each publish. The popup is shown only when the list is non-empty and
   * showHistory is true.
   */
  val history: SnapshotStateList<HistoryEntry> = mutableStateListOf()
  val showHistory: MutableState<Boolean> = mutableStateOf(false)

  /**
   * isSelected is a per-entry flag that the popup rows read alongside hover.
   */
  class HistoryEntry(val query: String, val isSelected: MutableState<Boolean> = mutableStateOf(false))
}

/** The conversation part of the timeline. */
sealed interface TimelineHistoryState {
  /**
   * The auth state is passed as a flow, so the empty view can follow sign-in changes without a new
   * timeline state.
   */
  data class Empty(val authStateFlow: StateFlow<Authenticator.AuthState>, val sampleQueries: List<String>) : TimelineHistoryState

  /**
   * Holds the controller's own message list and scroll state, so appended messages appear without
   * a new timeline state.
   */
  data class WithMessages(val messages: SnapshotStateList<ComposeMessage>, val lazyScrollState: LazyListState) :
    TimelineHistoryState
}

/** The loaded timeline: the conversation (or the empty state) above the query box. */
@Composable
internal fun TimelineContent(
  timelineState: TimelineState.Content,
  projectProvider: ProjectProvider,
  studioBotFlags: StudioBotFlags,
  onSubmitClick: () -> Unit,
  onAttachClick: () -> Unit,
  onAppearanceAnimationComplete: () -> Unit,
  modifier: Modifier = Modifier,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit = {},
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit = {},
) {
  // The visibility starts hidden only when the state asks for the animation, and then targets
  // visible. remember keeps it across later states, so a change in animateAppearance after the
  // first composition is not seen here.
  val visibility = remember { MutableTransitionState(!timelineState.animateAppearance).apply { targetState = true } }
  // Reports completion once the transition is idle and visible. When no animation was asked for,
  // the state starts idle and visible, so the callback fires on the first run.
  LaunchedEffect(visibility.isIdle) { if (visibility.isIdle && visibility.currentState) onAppearanceAnimationComplete() }
  val box = timelineState.queryBoxState
  val history = timelineState.historyState
  Column(modifier.fillMaxSize()) {
    Box(Modifier.weight(1f).fillMaxWidth()) {
      // A suggested query is written into the box and then submitted through the same path as
      // typed text.
      TimelineHistory(
        history, visibility, projectProvider, studioBotFlags,
        onSendSuggestedQuery = { box.text.value = it; onSubmitClick() },
        onChunkActionsAdded = onChunkActionsAdded,
        onChunkActionsDisposed = onChunkActionsDisposed,
      )
    }
    if (box.showHistory.value && box.history.isNotEmpty()) {
      // Keeps the text from when the popup opened, so leaving a preview can restore it. The
      // remembered value is dropped when the popup block leaves composition.
      val original = remember { box.text.value }
      Box(Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
        // HistoryPopupLambda returns a composable function, which is invoked right away.
        HistoryPopupLambda(
          box.history, rememberLazyListState(),
          onHistoryPreview = { box.text.value = it },
          onHistoryEntryChosen = { box.text.value = it; box.showHistory.value = false },
          onClearHistoryPreview = { box.text.value = original },
        )()
      }
    }
    box.attachments.forEach { Text("📎 ${it.id}", Modifier.padding(horizontal = 12.dp)) }
    Row(
      Modifier.fillMaxWidth().padding(12.dp).border(1.dp, Color.Gray, RoundedCornerShape(8.dp)).padding(8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      BasicTextField(
        box.text.value,
        { box.text.value = it },
        Modifier.weight(1f).onPreviewKeyEvent { event ->
          when {
            event.type != KeyEventType.KeyDown -> false
            // Enter sends, while Shift+Enter falls through to the text field as a newline. Enter
            // is consumed even while busy, so no newline is inserted then.
            event.key == Key.Enter && !event.isShiftPressed -> { if (!timelineState.isBusyReceiving) onSubmitClick(); true }
            // Up opens the history only in an empty box, so in typed text it still moves the
            // caret.
            event.key == Key.DirectionUp && box.text.value.isEmpty() -> { box.showHistory.value = true; true }
            // Escape is consumed only while the popup is open.
            event.key == Key.Escape && box.showHistory.value -> { box.showHistory.value = false; true }
            else -> false
          }
        },
      )
      LinkText("Attach", onAttachClick)
      // While an answer is streaming, Send is replaced by a plain ellipsis.
      if (!timelineState.isBusyReceiving) LinkText("Send", onSubmitClick) else Text("…")
    }
  }
}

