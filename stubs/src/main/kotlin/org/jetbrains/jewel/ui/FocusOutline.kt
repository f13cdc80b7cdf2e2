// Stand-in for Jewel's focusOutline modifier (not served): a ring in the theme's focus colour while focused.
package org.jetbrains.jewel.ui

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.ui.component.ButtonState

/** [alignment] is accepted for the callers' form; the ring is drawn on the shape's edge. */
fun Modifier.focusOutline(state: ButtonState, outlineShape: Shape, alignment: Stroke.Alignment = Stroke.Alignment.Outside): Modifier {
  if (!state.isFocused) return this
  val color = retrieveColorOrUnspecified("Component.focusColor").takeIf { it.isSpecified } ?: Color(0xFF3574F0)
  return border(2.dp, color, outlineShape)
}
