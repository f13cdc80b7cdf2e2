/*
 * Shows the query history as a keyboard-navigable LazyColumn and is itself the composable lambda
 * to call. It keeps the selected row as an int state that starts at -1, and selectIndex copies
 * that state into each entry's isSelected flag. When the list enters composition, one launched
 * effect starts; a second restarts each time the selected index changes. Arrow-key moves go
 * through handleKeys to selectIndex, which also previews the query, and Enter passes the chosen
 * entry's query to onHistoryEntryChosen.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags

internal class HistoryPopupLambda(
    private val entries: SnapshotStateList<QueryBoxState.HistoryEntry>,
    private val state: LazyListState,
    private val onHistoryPreview: (query: String) -> Unit,
    private val onHistoryEntryChosen: (query: String) -> Unit,
    private val onClearHistoryPreview: () -> Unit,
) : @Composable () -> Unit {
  companion object {
    // Moves the selection flag to [index]; keyboard navigation also previews the chosen query.
    private fun selectIndex(
      entries: SnapshotStateList<QueryBoxState.HistoryEntry>,
      onHistoryPreview: (query: String) -> Unit,
      selectedIndex: MutableIntState,
      index: Int,
      fromKeyboard: Boolean,
    ) {
      // The old flag is cleared only for a valid index, so the starting -1 is skipped safely.
      if (selectedIndex.intValue in entries.indices) {
        entries[selectedIndex.intValue].isSelected.value = false
      }
      // For example, moving from index 2 to index 0 sets entries[2] to false and entries[0] to
      // true, and previews entries[0].query only when the move came from the keyboard.
      if (index in entries.indices) {
        entries[index].isSelected.value = true
        if (fromKeyboard) {
          onHistoryPreview(entries[index].query)
        }
      }
      // The index is stored even when it is out of range, so -1 leaves no entry flagged.
      selectedIndex.intValue = index
    }
  }

  @Composable
  override fun invoke() {
    // -1 means no row is selected.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    val focusRequester = remember { FocusRequester() }
    // Remembering the block against entries and state reuses it until either one changes.
    val scrollFocusEffect = remember(entries, state) { focusHistoryEffect(focusRequester, entries, state) }
    // With Unit as the key, this effect runs once when the list enters composition.
    LaunchedEffect(key1 = Unit, block = scrollFocusEffect)
    val scrollPreviewEffect = remember(entries, state) { selectHistoryEffect(entries, state, selectedIndex) }
    // Keying on the current index restarts this effect on every selection change.
    LaunchedEffect(key1 = selectedIndex.intValue, block = scrollPreviewEffect)
    val modifier = Modifier.fillMaxWidth()
      .focusable()
      .focusRequester(focusRequester)
      .selectableGroup()
      .handleKeys(
        currentIndex = selectedIndex.intValue,
        count = entries.size,
        onIndexChanged = remember(entries, onHistoryPreview) { { index -> selectIndex(entries, onHistoryPreview, selectedIndex, index, true) } },
        onEnterKey = remember(onHistoryEntryChosen, entries) { { index -> onHistoryEntryChosen(entries[index].query) }
        },
      )
      .testTag(LayoutTags.Timeline.Content.QueryHistoryPopup.list)
    // The padding applies only to the start and bottom edges.
    LazyColumn(modifier = modifier, state = state, contentPadding = PaddingValues(start = 4.dp, bottom = 4.dp)) {
      items(
        count = entries.size,
        contentType = historyEntryContentType(entries),
        itemContent = historyEntryItem(
          entries,
          onHistoryPreview,
          onClearHistoryPreview,
          onHistoryEntryChosen,
          entries,
          selectedIndex
        )
      )
    }
  }
}
