/*
 * Renders the onboarding from the controller's state flow. While the state is Unavailable, only an
 * empty tagged box fills the space; once it is Available, the page at currentPage appears above a
 * row of buttons. The buttons only call back into the controller, and the screen keeps no page
 * index of its own, so each move arrives as a new state emission that recomposes this function.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl.ComposeOnboardingState

/** The onboarding in the Compose tool window: the current page, then Back and Next (Finish on the last page). */
@Composable
fun ComposeOnboardingScreen(controller: ComposeOnboardingController, modifier: Modifier = Modifier) {
  val state by controller.state.collectAsState()
  // Binding the delegated value to a local lets each branch smart-cast it to Unavailable or
  // Available.
  when (val current = state) {
    is ComposeOnboardingState.Unavailable -> Box(modifier.fillMaxSize().testTag(LayoutTags.Onboarding.loading))
    is ComposeOnboardingState.Available -> {
      // currentPage is used directly as an index into pages, so the controller must keep it within
      // pages.indices while the state is Available.
      val page = current.pages[current.currentPage]
      // The page decides whether Next is enabled, and collecting its flow here enables the button
      // again as soon as the page's input becomes valid.
      val canGoForward by page.canNavigateForward.collectAsState()
      // On the last page the forward button reads Finish; for example, with 3 pages, currentPage 2
      // equals lastIndex 2.
      val isLast = current.currentPage == current.pages.lastIndex
      Column(modifier.fillMaxSize().padding(16.dp).testTag(LayoutTags.Onboarding.available)) {
        // weight(1f) gives the page all the height left over after the button row.
        page.ComposePageContent(Modifier.weight(1f).fillMaxWidth())
        Row(
          Modifier.fillMaxWidth().padding(top = 8.dp).testTag(LayoutTags.Onboarding.Scaffold.root),
          horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End),
        ) {
          // On the first page Back is not shown at all, rather than shown disabled.
          if (current.currentPage > 0) {
            OnboardingButton(SmlBundle.message("sml.studiobot.onboarding.back"), true, LayoutTags.Onboarding.Scaffold.backButton) {
              controller.goBack()
            }
          }
          // A page's own label takes precedence over both Next and Finish.
          val next = page.nextLabelOverride
            ?: SmlBundle.message(if (isLast) "sml.studiobot.onboarding.finish" else "sml.studiobot.onboarding.next")
          OnboardingButton(next, canGoForward, LayoutTags.Onboarding.Scaffold.nextButton) { controller.goForward() }
        }
      }
    }
  }
}

/**
 * A text-only button. When disabled it is drawn at half opacity and clickable(enabled = false)
 * drops clicks, so onClick is not called. The padding comes after border and clickable, so it sits
 * inside the border and the padded area is clickable too.
 */
@Composable
private fun OnboardingButton(text: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
  BasicText(
    text,
    Modifier.testTag(tag)
      .alpha(if (enabled) 1f else 0.5f)
      .border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
      .clickable(enabled = enabled, onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 4.dp),
  )
}
