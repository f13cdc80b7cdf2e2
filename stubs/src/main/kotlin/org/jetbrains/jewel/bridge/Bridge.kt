// Stand-in for Jewel's Swing bridge (not served): reads theme values from the Swing look and feel (UIManager) and
// converts them for Compose; only the functions this plug-in calls.
package org.jetbrains.jewel.bridge

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import javax.swing.UIManager

sealed class JewelBridgeException(message: String) : RuntimeException(message) {
  class KeyNotFoundException(key: String, type: String) : JewelBridgeException("Key '$key' not found in the theme as $type")
}

fun java.awt.Color.toComposeColor(): Color = Color(red, green, blue, alpha)

/** The theme's colour under [key], or [Color.Unspecified]. */
fun retrieveColorOrUnspecified(key: String): Color = UIManager.getColor(key)?.toComposeColor() ?: Color.Unspecified

/** The theme's integer under [key] as dp, or [Dp.Unspecified]. */
fun retrieveIntAsDpOrUnspecified(key: String): Dp = (UIManager.get(key) as? Number)?.toInt()?.dp ?: Dp.Unspecified

/** The theme's insets under [key] as padding; throws [JewelBridgeException.KeyNotFoundException] when missing. */
fun retrieveInsetsAsPaddingValues(key: String): PaddingValues {
  val insets = UIManager.getInsets(key) ?: throw JewelBridgeException.KeyNotFoundException(key, "insets")
  return PaddingValues(start = insets.left.dp, top = insets.top.dp, end = insets.right.dp, bottom = insets.bottom.dp)
}

/** The theme's arc under [key] as a corner size (an arc is a diameter, so half of it), else [default]. */
fun retrieveArcAsCornerSizeOrDefault(key: String, default: CornerSize): CornerSize =
  (UIManager.get(key) as? Number)?.let { CornerSize((it.toFloat() / 2).dp) } ?: default
