// Stand-in for Jewel's ButtonState (not served): whether a button is enabled, focused, pressed and hovered.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Immutable

/**
 * Unlike Jewel's ButtonState, this stub has no active flag and keeps its four flags as separate
 * fields.
 */
@Immutable
class ButtonState private constructor(
  val isEnabled: Boolean, val isFocused: Boolean, val isPressed: Boolean, val isHovered: Boolean,
) {
  fun copy(
    enabled: Boolean = isEnabled, focused: Boolean = isFocused, pressed: Boolean = isPressed, hovered: Boolean = isHovered,
  ): ButtonState = ButtonState(enabled, focused, pressed, hovered)

  override fun equals(other: Any?): Boolean = other is ButtonState && other.isEnabled == isEnabled &&
    other.isFocused == isFocused && other.isPressed == isPressed && other.isHovered == isHovered

  override fun hashCode(): Int = listOf(isEnabled, isFocused, isPressed, isHovered).hashCode()

  override fun toString(): String =
    "ButtonState(isEnabled=$isEnabled, isFocused=$isFocused, isPressed=$isPressed, isHovered=$isHovered)"

  companion object {
    fun of(enabled: Boolean = true, focused: Boolean = false, pressed: Boolean = false, hovered: Boolean = false): ButtonState =
      ButtonState(enabled, focused, pressed, hovered)
  }
}
