/*
 * Lays out the empty timeline as a padded column with the greeting above the suggested queries.
 * Both receive the same visibility state, so they appear in one transition, and a chosen
 * suggestion is passed up unchanged through onSendSuggestedQuery.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The timeline before the first message: the greeting and the suggested queries. */
@Composable
internal fun EmptyTimeline(
  userName: String?,
  sampleQueries: List<String>,
  visibilityState: MutableTransitionState<Boolean>,
  onSendSuggestedQuery: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
    Greeting(userName, visibilityState)
    SuggestedQueries(sampleQueries, visibilityState, onSendSuggestedQuery)
  }
}
