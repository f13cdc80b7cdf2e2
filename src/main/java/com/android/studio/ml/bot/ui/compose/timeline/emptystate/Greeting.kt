/*
 * Renders the empty-timeline greeting as two text rows: a large first row painted with a
 * multi-stop gradient brush whose horizontal offset is animated, and a second row in a grey that
 * fades in with the visibility transition. The gradient offset lives in an Animatable that starts
 * at 0 when the greeting is already visible, and otherwise at -1 before being swept to 0 once.
 * Every change to the Animatable's value is a key of the remembered brush, so a fresh brush is
 * built on each animation frame.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.CssGradientBrush
import kotlinx.coroutines.launch
import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.copyWithSize

@Composable
internal fun Greeting(
  userName: String?,
  visibilityState: MutableTransitionState<Boolean>,
) {
  val greeting =
    if (userName.isNullOrBlank()) {
      SmlBundle.message("sml.studiobot.timeline.emptyState.greeting.noUserName")
    } else {
      SmlBundle.message("sml.studiobot.timeline.emptyState.greeting.withUserName", userName)
    }

  val gradientAnimatable = remember {
    Animatable(if (visibilityState.currentState) 0f else -1f)
  }

  val textStyle =
    Typography.labelTextStyle().copyWithSize(
      fontSize = 48.sp,
      fontWeight = FontWeight.Medium,
      letterSpacing = (-1).sp,
    )

  // Rebuilt whenever the theme or the animated gradient offset changes
  val gradientBrush =
    remember(JewelTheme.name, gradientAnimatable.value) {
      CssGradientBrush(
        -16.0,
        colors,
        stops,
        4f,
        offset = Offset(gradientAnimatable.value, 0.0f),
      )
    }

  val scope = rememberCoroutineScope()
  LaunchedEffect(Unit) {
    // The sweep runs only if the greeting was not already visible when first composed; an
    // already-visible greeting keeps offset 0 and does not replay it.
    if (!visibilityState.currentState) {
      scope.launch {
        doAnimation(gradientAnimatable, 1500)
      }
    }
  }

  val firstRowTextStyle = textStyle.copy(brush = gradientBrush)

  Text(
    greeting,
    modifier = Modifier.testTag(LayoutTags.Timeline.Content.EmptyState.greetingFirstRow),
    overflow = TextOverflow.Ellipsis,
    maxLines = 3,
    style = firstRowTextStyle
  )

  val isDark = JewelTheme.isDark
  // Dark themes use Gray7 and light themes use Gray8, and the lookup reruns only when darkness
  // changes.
  val grey7Color = remember(isDark) { retrieveColorOrUnspecified(if (isDark) "ColorPalette.Gray7" else "ColorPalette.Gray8") }
  val secondLineVisibilityTransition =
    rememberTransition(visibilityState, "greetingSecondLineVisibility")
  val contentAlpha by
  secondLineVisibilityTransition.animateFloat(
    transitionSpec = { tween(300, delayMillis = 400) },
    label = "FloatAnimation"
  ) {
    // The alpha targets 1 when visible and 0 when hidden, reaching it with a 300 ms tween after a
    // 400 ms delay in either direction.
    if (it) 1f else 0f
  }

  Text(
    SmlBundle.message("sml.studiobot.timeline.emptyState.greeting.secondLine"),
    modifier =
      Modifier
        .alpha(contentAlpha)
        .testTag(LayoutTags.Timeline.Content.EmptyState.greetingSecondRow),
    color = grey7Color,
    style = textStyle,
  )
}

/**
 * Stopping first cancels any running sweep so the snap to -1 starts from a known point; with the
 * 1500 passed above, the offset travels from -1 to 0 in 1.5 seconds under the cubic-bezier easing.
 */
private suspend fun doAnimation(animatable: Animatable<Float, AnimationVector1D>, durationMillis: Int) {
  animatable.stop()
  animatable.snapTo(-1f)
  animatable.animateTo(
    targetValue = 0f,
    animationSpec = tween(durationMillis, easing = CubicBezierEasing(0.3f, 0.0f, 0.4f, 1.0f)),
  )
}

@Suppress("SpellCheckingInspection")
private val brandColor1 = Color(0xFF4285F4L) // rgb(66, 133, 244)
private val brandColor2 = Color(0xFF9B72CBL) // rgb(155, 114, 203)
private val brandColor3 = Color(0xFFD96570L) // rgb(217, 101, 112)

/**
 * Colors pair index by index with the ten stops below, so both lists must keep the same length;
 * the two trailing transparent entries make the gradient fade out from the 0.56 stop onward.
 */
private val colors =
  listOf(
    brandColor1,
    brandColor2,
    brandColor3,
    brandColor3,
    brandColor2,
    brandColor1,
    brandColor2,
    brandColor3,
    Color.Transparent,
    Color.Transparent,
  )

/**
 * Stops must stay ascending within 0 to 1.
 */
private val stops =
  listOf(
    0.00f,
    0.09f,
    0.20f,
    0.24f,
    0.35f,
    0.44f,
    0.50f,
    0.56f,
    0.75f,
    1.00f,
  )
