/*
 * Shows a fixed-size, non-opaque avatar label whose icon comes from avatarType: either the user
 * avatar from UserAvatarService or a bundled bot icon. All icon updates go through refreshIcon,
 * which loads, resizes and rounds the icon, then passes it to the superclass. refreshIcon runs at
 * construction, on every avatarType assignment, after each look-and-feel change, and on each
 * avatarChanges emission collected in the caller's scope. The public setIcon is blocked, so
 * outside code cannot replace the derived icon.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.ScalableIcon
import com.intellij.ui.RoundedIcon
import com.intellij.ui.SizedIcon
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import java.awt.Dimension
import javax.swing.Icon
import javax.swing.JLabel
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class ProfilePicture(
  private val size: Int,
  disposable: Disposable,
  scope: CoroutineScope,
  avatarType: AvatarType = AvatarType.Bot,
) : JLabel() {
  companion object {
    /**
     * Small tolerance, used both to shrink the scaling target slightly and to skip scaling when
     * the width already matches.
     */
    private const val SCALE_EPSILON = 0.0001f
  }

  private val logger = Logger.getInstance(ProfilePicture::class.java)

  /**
   * Unscaled, unrounded icon from the last refresh, shown only through the UI inspector.
   */
  private var rawAvatar: Icon? = null

  var avatarType: AvatarType = avatarType
    set(value) {
      field = value
      logger.debug("[${hashCode()}] Avatar type set to ${value.name}")
      // Any assignment, even of the same value, reloads and re-renders the icon.
      refreshIcon()
    }

  init {
    border = JBUI.Borders.empty()
    layout = null
    refreshIcon()

    afterLaFChanges(disposable) {
      logger.debug("[${hashCode()}] LaF changed, refreshing icon")
      refreshIcon()
      logger.debug("[${hashCode()}] New raw icon: $rawAvatar")
    }

    // The collection lives as long as the given scope, not the disposable, so it stops only when
    // that scope is cancelled.
    service<UserAvatarService>()
      .avatarChanges
      .onStart { logger.debug("[${this@ProfilePicture.hashCode()}] Listening for avatar changes") }
      .onEach {
        logger.debug("[${hashCode()}] Avatar changed, refreshing icon")
        refreshIcon()
      }
      .launchIn(scope)

    registerUiInspectorInfoProvider(this) {
      mapOf(
        "rawAvatar" to rawAvatar,
        "debugIdentifier" to hashCode(),
        "avatarType" to avatarType,
        "size" to size,
      )
    }
  }

  override fun isOpaque() = false

  /**
   * Minimum and maximum both equal the preferred size, so layouts keep the label a size×size
   * square, with JBDimension applying UI scaling.
   */
  override fun getMinimumSize(): Dimension = preferredSize

  override fun getMaximumSize(): Dimension = preferredSize

  override fun getPreferredSize(): Dimension = JBDimension(size, size)

  private fun refreshIcon() {
    val newIcon = loadNewIcon()
    logger.debug("[${hashCode()}] refreshIcon(): newIcon is $newIcon")

    val resizedIcon =
      if (newIcon is ScalableIcon) {
        // For example, size 24 gives a target of 23.9999f, and a 16-wide icon then scales by about
        // 1.49999.
        val tweakedSize = size - SCALE_EPSILON
        newIcon.scaleToSize(tweakedSize)
      } else {
        // Icons that cannot scale are placed in a size×size box by SizedIcon instead.
        SizedIcon(newIcon, size, size)
      }
    val roundedIcon =
      if (resizedIcon !is RoundedIcon) {
        RoundedIcon(resizedIcon, 1.0)
      } else {
        resizedIcon
      }
    rawAvatar = newIcon
    super.setIcon(roundedIcon)
  }

  private fun loadNewIcon(): Icon {
    return when (avatarType) {
      AvatarType.User -> service<UserAvatarService>().userAvatar
      // The large bot variant is used only when the requested size is wider than the small icon.
      AvatarType.Bot ->
        if (size > SmlIcons.BotAvatar.iconWidth) SmlIcons.BotAvatarLarge else SmlIcons.BotAvatar
    }
  }

  @Suppress("UNUSED")
  @Deprecated(
    message = "The icon is derived from the avatarType, don't set it directly",
    replaceWith = ReplaceWith("avatarType = AvatarType.User"),
    level = DeprecationLevel.ERROR,
  )
  /**
   * A null icon is silently ignored and a non-null icon throws; internal updates bypass this check
   * through super.setIcon.
   */
  override fun setIcon(icon: Icon?) {
    if (icon != null) {
      throw UnsupportedOperationException(
        "The icon is derived from the avatarType, don't set it directly"
      )
    }
  }

  private fun ScalableIcon.scaleToSize(size: Float): Icon {
    // For example, a 32-wide icon with a 23.9999 target scales by about 0.75; the !! throws if
    // scale returns null.
    return if (abs(size - iconWidth) > SCALE_EPSILON) {
      scale(size / iconWidth)!!
    } else {
      this
    }
  }
}
