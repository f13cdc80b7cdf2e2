package com.android.studio.ml.bot.action.aipopup.ui

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * A small popup by the editor (or the component the action ran in) with one text field per registered input:
 * the user types a request and submits it with Enter or the button; Escape or leaving the popup closes it.
 */
class ContextualEditorBalloon internal constructor(private val inputs: List<Input>) {
  internal class Input(val title: String, val icon: Icon, val placeholder: String, val onSubmit: (String) -> Unit)

  class Builder internal constructor() {
    internal val inputs = mutableListOf<Input>()

    /** Adds an input titled [title] with [icon]; [placeholder] shows while it is empty; [onSubmit] gets the text. */
    fun register(title: String, icon: Icon, placeholder: String, onSubmit: (query: String) -> Unit) {
      inputs += Input(title, icon, placeholder, onSubmit)
    }
  }

  /** Shows the popup next to the context component of [dataContext]; nothing is shown when headless. */
  fun show(dataContext: DataContext) {
    if (GraphicsEnvironment.isHeadless() || inputs.isEmpty()) return
    val anchor = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
      ?: dataContext.getData(CommonDataKeys.EDITOR)?.contentComponent
    val dialog = JDialog(anchor?.let { SwingUtilities.getWindowAncestor(it) })
    dialog.isUndecorated = true
    val panel = JPanel(GridLayout(0, 1, 0, 4))
    panel.border = BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(6, 6, 6, 6))
    for (input in inputs) {
      val field = PlaceholderField(input.placeholder)
      val submit = {
        val text = field.text
        if (text.isNotBlank()) {
          dialog.dispose()
          input.onSubmit(text)
        }
      }
      field.addActionListener { submit() }
      panel.add(JLabel(input.title, input.icon, JLabel.LEADING))
      panel.add(JPanel(BorderLayout(4, 0)).apply {
        add(field, BorderLayout.CENTER)
        add(JButton("\u23CE").apply { addActionListener { submit() } }, BorderLayout.EAST)
      })
    }
    panel.registerKeyboardAction({ dialog.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
      JComponent.WHEN_IN_FOCUSED_WINDOW)
    dialog.contentPane = panel
    dialog.addWindowListener(object : WindowAdapter() {
      override fun windowDeactivated(e: WindowEvent) = dialog.dispose()
    })
    dialog.pack()
    dialog.setLocationRelativeTo(anchor)
    dialog.isVisible = true
  }

  /** A text field that shows [placeholder] in grey while it is empty. */
  private class PlaceholderField(private val placeholder: String) : JTextField(32) {
    override fun paintComponent(g: Graphics) {
      super.paintComponent(g)
      if (text.isEmpty()) {
        g.color = Color.GRAY
        g.drawString(placeholder, insets.left + 2, getBaseline(width, height).coerceAtLeast(font.size))
      }
    }
  }

  companion object {
    /** Builds a balloon from the inputs that [builder] registers. */
    fun contextualEditorBalloon(builder: Builder.() -> Unit): ContextualEditorBalloon =
      ContextualEditorBalloon(Builder().apply(builder).inputs.toList())
  }
}
