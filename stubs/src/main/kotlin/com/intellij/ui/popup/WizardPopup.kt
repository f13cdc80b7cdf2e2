// Stand-in for the IntelliJ Platform's WizardPopup (host, not served): a popup window with a title and content,
// closed by Escape, by losing focus to another window or by a press outside it.
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.UIManager

abstract class WizardPopup(val parentPopup: WizardPopup?, val title: String?) : JBPopup {
  private val listeners = mutableListOf<JBPopupListener>()
  private var window: JWindow? = null
  private var closed = false
  private val outsidePress = AWTEventListener { e ->
    if (e.id == MouseEvent.MOUSE_PRESSED && !SwingUtilities.isDescendingFrom(e.source as Component, window)) cancel()
  }

  /** The body of the popup, made once when it is first shown. */
  protected abstract fun createContent(): JComponent

  /** The component that takes the focus when the popup opens. */
  protected open fun getPreferredFocusedComponent(): JComponent = content

  override val content: JComponent by lazy {
    JPanel(BorderLayout()).apply {
      border = BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor") ?: java.awt.Color.GRAY)
      if (!title.isNullOrEmpty()) add(JLabel(title).apply { border = BorderFactory.createEmptyBorder(4, 8, 4, 8) }, BorderLayout.NORTH)
      add(createContent(), BorderLayout.CENTER)
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelPopup")
      actionMap.put("cancelPopup", object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) = cancel()
      })
    }
  }

  override fun addListener(listener: JBPopupListener) {
    listeners += listener
  }

  override fun show(owner: Component) = showAt(owner, Point(0, owner.height))

  override fun show(point: RelativePoint) = showAt(point.component, point.point)

  private fun showAt(owner: Component, point: Point) {
    val w = JWindow(SwingUtilities.getWindowAncestor(owner))
    w.contentPane.add(content)
    w.pack()
    val screen = Point(point)
    SwingUtilities.convertPointToScreen(screen, owner)
    w.location = screen
    window = w
    listeners.toList().forEach { it.beforeShown(LightweightWindowEvent(this)) }
    w.addWindowFocusListener(object : WindowFocusListener {
      override fun windowGainedFocus(e: WindowEvent) {}
      // With no window manager (Xvfb), the click that opened the popup may activate its own window only now (after a
      // dialog closed): the popup takes the focus back, and a press outside closes it.
      override fun windowLostFocus(e: WindowEvent) = if (e.oppositeWindow == w.owner) getPreferredFocusedComponent().requestFocus() else cancel()
    })
    Toolkit.getDefaultToolkit().addAWTEventListener(outsidePress, AWTEvent.MOUSE_EVENT_MASK)
    w.isVisible = true
    getPreferredFocusedComponent().requestFocusInWindow()
  }

  /** Fits the window to its content again. */
  fun pack() {
    window?.pack()
  }

  override val size: Dimension get() = window?.size ?: content.preferredSize

  override fun setLocation(screenPoint: Point) {
    window?.location = screenPoint
  }

  override fun isVisible(): Boolean = window?.isVisible == true

  override fun cancel() = close(false)

  /** Closes the popup; [ok] tells listeners whether it closed with a choice. */
  protected fun close(ok: Boolean) {
    if (closed) return
    closed = true
    Toolkit.getDefaultToolkit().removeAWTEventListener(outsidePress)
    window?.dispose()
    window = null
    listeners.toList().forEach { it.onClosed(LightweightWindowEvent(this, ok)) }
  }

  override fun dispose() = close(false)
}
