package com.android.studio.ml.bot.ui

import com.android.studio.ml.bot.ui.onboarding.SwingOnboardingController
import com.android.studio.ml.bot.ui.timeline.BotTimelineController

/** Who is drawing a message: the user or the bot. */
enum class AvatarType {
  User,
  Bot,
}

/** What the chat tool window shows. */
sealed class NavDestination(val screen: Screen) {
  object Initializing : NavDestination(Screen.Initializing)

  class Onboarding(val controller: SwingOnboardingController) : NavDestination(Screen.Onboarding)

  class BotTimeline(val controller: BotTimelineController) : NavDestination(Screen.Timeline)

  enum class Screen {
    Initializing,
    Onboarding,
    Timeline,
    Ignore,
  }
}
