package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.Disposable
import javax.swing.JComponent
import kotlinx.coroutines.flow.Flow

/** The frame around onboarding pages: Back and Next buttons and the area showing the page. */
interface OnboardingPageScaffold : Disposable {
  /** Emits once per click on Back. */
  val onBackClicked: Flow<Unit>

  /** Emits once per click on Next (Finish on the last page). */
  val onNextClicked: Flow<Unit>

  fun setNextEnabled(enabled: Boolean)

  /** Shows [component] as page [index] of [pageCount]. */
  fun displayPage(
    index: Int,
    pageCount: Int,
    component: JComponent,
    nextEnabled: Boolean,
    nextLabelOverride: String?,
  )
}
