/*
 * Draws the large bot avatar as the onboarding screen's top logo, with a test tag so UI tests can
 * find it.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.bot.ui.compose.LayoutTags
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Icon

@Composable
fun AidaOnboardingLogo(
  modifier: Modifier = Modifier,
) {
  // A null content description marks the logo as decorative, so accessibility services skip it.
  Icon(
    key = SmlIconsCompose.BotAvatarLarge,
    contentDescription = null,
    modifier = modifier.testTag(LayoutTags.Onboarding.topLogo),
    iconClass = SmlIconsCompose::class.java,
  )
}
