// Stand-in for Jewel's Text and Typography (not served): label-styled text on Compose's BasicText.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified
import javax.swing.UIManager

object Typography {
  /** The look and feel's label font size and colour. */
  @Composable
  fun labelTextStyle(): TextStyle {
    val size = UIManager.getFont("Label.font")?.size2D ?: 13f
    val color = retrieveColorOrUnspecified("Label.foreground").takeIf { it.isSpecified } ?: Color.Black
    return TextStyle(fontSize = size.sp, color = color)
  }
}

/** This style at [fontSize], its line height scaled to match. */
fun TextStyle.copyWithSize(fontSize: TextUnit, fontWeight: FontWeight? = this.fontWeight, letterSpacing: TextUnit = this.letterSpacing): TextStyle {
  val lineHeight = if (lineHeight.isSpecified && this.fontSize.isSpecified) lineHeight * (fontSize.value / this.fontSize.value) else lineHeight
  return copy(fontSize = fontSize, fontWeight = fontWeight, letterSpacing = letterSpacing, lineHeight = lineHeight)
}

@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  maxLines: Int = Int.MAX_VALUE,
  style: TextStyle = Typography.labelTextStyle(),
) {
  // A brush in the style paints the text itself, so only an explicit colour replaces it.
  val finalStyle = when {
    color.isSpecified -> style.copy(color = color)
    style.color.isSpecified || style.brush != null -> style
    else -> style.copy(color = Typography.labelTextStyle().color)
  }
  BasicText(text, modifier, finalStyle, overflow = overflow, maxLines = maxLines)
}
