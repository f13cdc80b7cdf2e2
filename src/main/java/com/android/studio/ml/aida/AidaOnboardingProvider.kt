/*
 * Supplies a one-page onboarding for the AIDA back end. createPage returns a welcome page that
 * shows the same fixed paragraphs either as a Swing label or as Compose text, and that page never
 * blocks moving forward. The onboarding state is passed in and only exposed here.
 */
package com.android.studio.ml.aida

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The AIDA back end's onboarding: one page telling what the assistant sends; Finish completes the onboarding. */
class AidaOnboardingProvider(override val onboardingState: OnboardingState) : OnboardingProvider {
  override val pageCount = 1

  override val hasComposeVersion = true

  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage {
    // Any index other than 0 fails with IllegalArgumentException, and each call builds a new page.
    require(index in 0 until pageCount) { "No onboarding page $index" }
    return WelcomePage()
  }

  private class WelcomePage : OnboardingProvider.OnboardingPage {
    /**
     * The value is always true, so forward navigation is allowed at once.
     */
    override val canNavigateForward: StateFlow<Boolean> = MutableStateFlow(true)

    override fun createSwingPageComponent(): JComponent =
      JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        // The label gets HTML so each paragraph renders as its own block followed by a line break.
        add(JLabel("<html>${PARAGRAPHS.joinToString("") { "<p>$it</p><br>" }}</html>"), BorderLayout.NORTH)
      }

    @Composable
    override fun ComposePageContent(modifier: Modifier) {
      Column(modifier.padding(12.dp)) {
        // Compose spaces the paragraphs with bottom padding instead of the line breaks used in the
        // Swing version.
        PARAGRAPHS.forEach { BasicText(it, Modifier.padding(bottom = 8.dp)) }
      }
    }
  }

  private companion object {
    val PARAGRAPHS =
      listOf(
        "The AI assistant answers questions about code, completes code as you type and changes code on request.",
        "Your questions, and the code you choose to share with it, are sent to the assistant's service to be answered.",
        "Click Finish to start using the assistant.",
      )
  }
}
