package com.android.studio.ml.bot.ui

import com.android.studio.ml.Authenticator
import com.intellij.openapi.components.Service
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import java.awt.Image
import javax.swing.Icon
import javax.swing.ImageIcon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The signed-in user's picture, or the default avatar when there is none. */
@Service(Service.Level.APP)
class UserAvatarService {
  private val authState = Authenticator.current().authenticationState

  /** Emits whenever the user's picture changes (sign-in, sign-out, another account). */
  val avatarChanges: Flow<Image?> = authState.map { picture(it) }.distinctUntilChanged()

  val userAvatar: Icon
    get() = picture(authState.value)?.let { ImageIcon(it.getScaledInstance(SIZE, SIZE, Image.SCALE_SMOOTH)) }
      ?: SmlIcons.DefaultAvatar

  private fun picture(state: Authenticator.AuthState): Image? =
    if (state.hasLoggedIn) state.requireProfileInfo().profilePicture else null

  private companion object {
    val SIZE = JBUI.scale(32)
  }
}
