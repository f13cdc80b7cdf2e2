/*
 * Helpers for the query history popup. Two effect factories return suspend blocks in the
 * LaunchedEffect shape, a key modifier moves a selection index, and two more factories build the
 * content type and the row composable for a lazy list. Indices count from the top, where the last
 * index is the newest query. The selection lives in a caller-owned MutableIntState; the key
 * handler only reports new indices through callbacks, and rows show an entry as selected from its
 * isSelected flag or from hover.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.ui.component.Text

/** Focuses the history list and shows its newest entry (the last one) when the popup opens. */
internal fun focusHistoryEffect(
  focusRequester: FocusRequester,
  entries: SnapshotStateList<QueryBoxState.HistoryEntry>,
  state: LazyListState,
): suspend CoroutineScope.() -> Unit = {
  if (entries.isNotEmpty()) state.scrollToItem(entries.lastIndex)
  focusRequester.requestFocus()
}

/** Keeps the selected entry in view. */
internal fun selectHistoryEffect(
  entries: SnapshotStateList<QueryBoxState.HistoryEntry>,
  state: LazyListState,
  selectedIndex: MutableIntState,
): suspend CoroutineScope.() -> Unit = {
  val index = selectedIndex.intValue
  if (index in entries.indices) state.animateScrollToItem(index)
}

/** Up/Down move the selection within [count] entries (starting from the newest), Enter chooses the selected one. */
internal fun Modifier.handleKeys(
  currentIndex: Int,
  count: Int,
  onIndexChanged: (Int) -> Unit,
  onEnterKey: (Int) -> Unit,
): Modifier = onKeyEvent { event ->
  if (event.type != KeyEventType.KeyDown || count == 0) return@onKeyEvent false
  // Any index outside 0 until count, such as -1 for no selection, jumps to the newest entry, count
  // - 1, for either arrow. Otherwise Up moves toward 0 and Down toward count - 1, and both stop at
  // the ends; with count 5, for example, either arrow from -1 gives 4 and Up from 0 stays at 0.
  when (event.key) {
    Key.DirectionUp -> { onIndexChanged(if (currentIndex !in 0 until count) count - 1 else (currentIndex - 1).coerceAtLeast(0)); true }
    Key.DirectionDown -> { onIndexChanged(if (currentIndex !in 0 until count) count - 1 else (currentIndex + 1).coerceAtMost(count - 1)); true }
    // Enter is consumed even without a valid selection, in which case onEnterKey is not called.
    Key.Enter -> { if (currentIndex in 0 until count) onEnterKey(currentIndex); true }
    else -> false
  }
}

/**
 * Rows inside entries share one content type so the lazy list can reuse their compositions. Any
 * other index gets null.
 */
internal fun historyEntryContentType(entries: SnapshotStateList<QueryBoxState.HistoryEntry>): (Int) -> Any? =
  { index -> if (index in entries.indices) "historyEntry" else null }

/** One row of the history popup: hovering previews the query, a click chooses it. */
internal fun historyEntryItem(
  entries: SnapshotStateList<QueryBoxState.HistoryEntry>,
  onHistoryPreview: (String) -> Unit,
  onClearHistoryPreview: () -> Unit,
  onHistoryEntryChosen: (String) -> Unit,
  visibleEntries: SnapshotStateList<QueryBoxState.HistoryEntry>,
  selectedIndex: MutableIntState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val entry = visibleEntries.getOrNull(index) ?: entries[index]
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  LaunchedEffect(hovered) { if (hovered) onHistoryPreview(entry.query) else if (selectedIndex.intValue !in entries.indices) onClearHistoryPreview() }
  val selected = entry.isSelected.value || hovered
  Text(
    entry.query.replace("\n", " \u23ce "),
    Modifier.fillMaxWidth()
      .hoverable(interaction)
      .background(if (selected) Color(0x303574F0) else Color.Transparent)
      .clickable { onHistoryEntryChosen(entry.query) }
      .padding(horizontal = 8.dp, vertical = 4.dp),
    maxLines = 1,
  )
}
