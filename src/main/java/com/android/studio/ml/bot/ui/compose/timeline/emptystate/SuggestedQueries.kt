/*
 * Shows a blurb followed by a column of suggested prompts, all of which fade in (and, for the
 * prompts, slide in) when the shared visibilityState turns true, and each prompt sends its own
 * text through onSendSuggestedQuery when clicked. Every prompt gets its own child transition on
 * the same state, so they share one target but run on different delays. SuggestedQueryButton keeps
 * its own ButtonState from press and focus events on its interaction source plus hover callbacks.
 * It maps that state to animated background, border, content and icon colors and to a small arrow
 * nudge while pressed.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline.EmptyState
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.ui.focusOutline
import org.jetbrains.jewel.ui.component.ButtonState
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

@Composable
internal fun SuggestedQueries(
  prompts: List<String>,
  visibilityState: MutableTransitionState<Boolean>,
  onSendSuggestedQuery: (prompt: String) -> Unit,
) {
  // The blurb's alpha goes from 0 to 1 over 250 ms after a 350 ms delay, and reverses the same way
  // when the target becomes false.
  val queriesBlurbVisibility = rememberTransition(visibilityState, label = "queriesBlurbVisibility")
  val queriesBlurbAlpha by
    queriesBlurbVisibility.animateFloat(
      transitionSpec = { tween(durationMillis = 250, delayMillis = 350) },
      label = "FloatAnimation",
    ) { targetState ->
      if (targetState) 1f else 0f
    }

  Text(
    text = SmlBundle.message("sml.studiobot.timeline.emptyState.samplePromptsBlurb"),
    modifier =
      Modifier.alpha(queriesBlurbAlpha)
        .testTag(LayoutTags.Timeline.Content.EmptyState.sampleQueriesBlurb),
  )

  Spacer(Modifier.height(EmptyState.blurbSamplesGapHeight))

  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.spacedBy(EmptyState.SampleQuery.samplesGapHeight),
    horizontalAlignment = Alignment.Start,
  ) {
    // For example, prompt 0 waits 450 ms, prompt 1 waits 550 ms and prompt 2 waits 650 ms, so
    // every prompt starts after the blurb's own 350 ms delay.
    prompts.forEachIndexed { i, prompt ->
      val queryTags = LayoutTags.Timeline.Content.EmptyState.sampleQueryWithIndex(i)
      // Each query appears after the blurb, staggered by its index.
      val delayMillis = 100 * (i + 1) + 350
      // The label carries the index so each prompt's transition can be told apart in animation
      // tooling.
      val queryVisibility = rememberTransition(visibilityState, label = "query${i}Visibility")

      // Prompts start 8 dp to the left and slide to their resting place over 150 ms.
      val offset by queryVisibility.animateDp(
        transitionSpec = { tween(durationMillis = 150, delayMillis = delayMillis) },
        label = "DpAnimation",
      ) { targetState ->
        if (targetState) 0.dp else (-8).dp
      }
      // The fade is linear and 30 ms shorter than the slide, so a prompt is fully opaque before it
      // stops moving.
      val alpha by queryVisibility.animateFloat(
        transitionSpec = {
          tween(durationMillis = 120, delayMillis = delayMillis, easing = LinearEasing)
        },
        label = "FloatAnimation",
      ) { targetState ->
        if (targetState) 1f else 0f
      }

      // The caller's offset and alpha go in as the base modifier, so the whole button, including
      // its background and border, moves and fades together.
      SuggestedQueryButton(
        text = prompt,
        queryTags,
        Modifier.offset(x = offset).alpha(alpha),
        onSendSuggestedQuery = onSendSuggestedQuery
      )
    }
  }
}

@Composable
private fun SuggestedQueryButton(
  text: String,
  tag: LayoutTags.Timeline.Content.EmptyState.SampleQuery,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  onSendSuggestedQuery: (prompt: String) -> Unit,
) {
  // The state is keyed on the interaction source, so passing a different source starts again from
  // a fresh state.
  var state by remember(interactionSource) { mutableStateOf(ButtonState.of(enabled = enabled)) }
  // This runs the copy during composition only when enabled changes, and it keeps the pressed,
  // focused and hovered flags.
  remember(enabled) { state = state.copy(enabled = enabled) }
  // A press clears focus, and both release and cancel clear pressed; any other interaction leaves
  // the state unchanged.
  LaunchedEffect(interactionSource) {
    interactionSource.interactions.collect { interaction ->
      when (interaction) {
        is PressInteraction.Press -> state = state.copy(focused = false, pressed = true)
        is PressInteraction.Release,
        is PressInteraction.Cancel -> state = state.copy(focused = false, pressed = false)
        is FocusInteraction.Focus -> state = state.copy(focused = true)
        is FocusInteraction.Unfocus -> state = state.copy(focused = false)
      }
    }
  }
  // These helpers return State objects read through delegation, and animateColorAsState smooths
  // each change between hover, press and focus colors.
  val backgroundColor by EmptyState.SampleQuery.backgroundFor(state)
  val animatedBackgroundColor by animateColorAsState(backgroundColor)
  val borderColor by EmptyState.SampleQuery.borderFor(state)
  val animatedBorderColor by animateColorAsState(borderColor)
  val shape = RoundedCornerShape(EmptyState.SampleQuery.cornerSize)
  val role = Role.Button
  // With indication set to null, clicks draw no default indication, so the colors and arrow offset
  // are the only feedback. Hover comes from onHover instead of the interaction stream.
  val buttonModifier =
    Modifier.background(animatedBackgroundColor, shape)
      .border(EmptyState.SampleQuery.borderWidth, animatedBorderColor, shape)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        role = role,
        onClick = { onSendSuggestedQuery(text) },
      )
      .onHover { hovered -> state = state.copy(hovered = hovered) }
  // Padding comes after the background and border, so the colored area covers the padded content.
  Row(
    modifier =
      modifier
        .then(buttonModifier)
        .focusOutline(state, shape, Stroke.Alignment.Center)
        .padding(EmptyState.SampleQuery.padding)
        .testTag(tag.root),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(EmptyState.SampleQuery.textArrowGapWidth),
  ) {
    val contentColor by EmptyState.SampleQuery.contentFor(state)
    // A weight with fill = false lets long text shrink to keep room for the arrow without
    // stretching short text.
    Text(text, modifier = Modifier.weight(1f, fill = false).testTag(tag.queryText), color = contentColor)
    // While pressed, the arrow eases 4 dp to the right and then back on release.
    val pressOffset by animateDpAsState(if (state.isPressed) 4.dp else 0.dp)
    val iconTint by EmptyState.SampleQuery.iconTintFor(state)
    // The lambda form of offset reads pressOffset while placing the icon, so each animation frame
    // moves it without recomposing the row.
    Icon(key = SmlIconsCompose.ArrowRight, contentDescription = null, iconClass = SmlIconsCompose::class.java, modifier = Modifier.offset {
        val xOffset = pressOffset.roundToPx()

        IntOffset(xOffset, 0)
      }.testTag(tag.arrowIcon), tint = iconTint)
  }
}
