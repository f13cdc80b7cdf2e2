package com.google.tools.intellij.aiplugin.onboarding

import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.Component
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** An onboarding page in Swing: an introduction text above the page's main components, one under the other. */
open class BaseOnboardingPage : JPanel(), Disposable {
  private val introLabel = JBLabel().apply { alignmentX = Component.LEFT_ALIGNMENT }

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    isOpaque = false
    border = JBUI.Borders.empty(8)
    add(introLabel)
  }

  /** Sets the introduction (HTML). */
  fun setIntroText(html: String) {
    introLabel.text = html
  }

  /** Adds [component] below the others; adding it again keeps one copy. */
  fun addMainComponent(component: JComponent) {
    if (component.parent === this) return
    component.alignmentX = Component.LEFT_ALIGNMENT
    add(component)
    revalidate()
    repaint()
  }

  override fun dispose() {}
}
