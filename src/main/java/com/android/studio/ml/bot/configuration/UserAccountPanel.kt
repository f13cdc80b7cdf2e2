/*
 * Shows the signed-in account on the settings page as one label holding the user's avatar and a
 * localized status line. The three show methods choose the message, and each of them also
 * refreshes the avatar. Separately, every emission of the avatar service's change flow, collected
 * in the caller's scope, replaces the icon on the EDT, so a picture that loads late appears
 * without another show call.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator.ProfileInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.UserAvatarService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** The signed-in account on the settings page: the user's picture, name and whether they may use the assistant. */
class UserAccountPanel(parent: Disposable, scope: CoroutineScope) : JPanel(BorderLayout()) {
  private val label = JBLabel().apply { iconTextGap = JBUI.scale(8) }

  init {
    isOpaque = false
    add(label, BorderLayout.CENTER)
    // The icon is set through invokeLater so the Swing label is touched only on the EDT, whatever
    // thread the flow emits on.
    service<UserAvatarService>().avatarChanges
      .onEach { SwingUtilities.invokeLater { label.icon = service<UserAvatarService>().userAvatar } }
      .launchIn(scope)
  }

  fun showLoggedOut() = show(SmlBundle.message("sml.studiobot.settings.account.loggedOut"))

  /**
   * A missing name becomes an empty string in the message.
   */
  fun showLoggedIn(profileInfo: ProfileInfo) =
    show(SmlBundle.message("sml.studiobot.settings.account.loggedIn", profileInfo.name.orEmpty()))

  fun showAuthorized(profileInfo: ProfileInfo) =
    show(SmlBundle.message("sml.studiobot.settings.account.authorized", profileInfo.name.orEmpty()))

  private fun show(text: String) {
    label.text = text
    label.icon = service<UserAvatarService>().userAvatar
  }
}
