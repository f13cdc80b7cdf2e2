// Stand-in for the IntelliJ Platform's HyperlinkLabel (host, not served): a label drawn as a link that reports clicks
// to its hyperlink listeners.
package com.intellij.ui

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

open class HyperlinkLabel(text: String = "") : JLabel() {
  private val listeners = mutableListOf<HyperlinkListener>()
  private var useIconAsLink = false
  private var linkText = ""

  init {
    setHyperlinkText(text)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    foreground = UIManager.getColor("Hyperlink.linkColor") ?: JBColor(0x2470B3, 0x589DF6)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (isEnabled && (useIconAsLink || !onIcon(e))) fire()
      }
    })
  }

  fun setHyperlinkText(text: String) {
    linkText = text
    // Here the link text is shown as underlined label html, so getText returns that markup. The
    // platform class paints the link text itself.
    setText("<html><u>${text.replace("&", "&amp;").replace("<", "&lt;")}</u></html>")
  }

  fun getHyperlinkText(): String = linkText

  fun setIconAtRight(atRight: Boolean) {
    horizontalTextPosition = if (atRight) SwingConstants.LEFT else SwingConstants.RIGHT
  }

  fun setUseIconAsLink(use: Boolean) {
    useIconAsLink = use
  }

  fun addHyperlinkListener(listener: HyperlinkListener) {
    listeners += listener
  }

  fun removeHyperlinkListener(listener: HyperlinkListener) {
    listeners -= listener
  }

  private fun onIcon(e: MouseEvent): Boolean {
    val icon = icon ?: return false
    val iconOnRight = horizontalTextPosition == SwingConstants.LEFT
    return if (iconOnRight) e.x >= width - insets.right - icon.iconWidth else e.x < insets.left + icon.iconWidth
  }

  private fun fire() {
    val event = HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, linkText)
    listeners.toList().forEach { it.hyperlinkUpdate(event) }
  }
}
