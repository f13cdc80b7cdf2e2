package com.android.studio.ml.util

import com.intellij.ui.components.JBLabel
import java.awt.Dimension
import javax.swing.plaf.basic.BasicHTML
import javax.swing.text.View

/**
 * A label whose HTML text wraps to the label's current width: once laid out, its preferred height
 * is the height the text needs at that width. [configure] runs at the end of construction.
 */
class ResponsiveJBLabel(text: String = "", configure: ResponsiveJBLabel.() -> Unit = {}) : JBLabel(text) {
  private var measuredText: String? = null
  private var naturalTextWidth = 0

  init {
    configure()
  }

  /** Shows [html] (with or without the `<html>` wrapper) so that its links render as links. */
  fun setTextWithLinks(html: String) {
    text = if (html.trimStart().startsWith("<html>", ignoreCase = true)) html else "<html>$html</html>"
  }

  override fun getPreferredSize(): Dimension {
    val size = super.getPreferredSize()
    if (isPreferredSizeSet || width <= 0) return size
    val view = getClientProperty(BasicHTML.propertyKey) as? View ?: return size
    // The unwrapped width, measured on a fresh view once per text.
    if (measuredText != text) {
      measuredText = text
      naturalTextWidth = BasicHTML.createHTMLView(this, text).getPreferredSpan(View.X_AXIS).toInt()
    }
    val iconWidth = icon?.let { it.iconWidth + iconTextGap } ?: 0
    // The height the text needs when wrapped at the available width.
    view.setSize((width - insets.horizontal - iconWidth).coerceAtLeast(1).toFloat(), 0f)
    val textHeight = view.getPreferredSpan(View.Y_AXIS).toInt()
    return Dimension(
      naturalTextWidth + iconWidth + insets.horizontal,
      maxOf(textHeight, icon?.iconHeight ?: 0) + insets.vertical,
    )
  }
}
