// Stand-in for the IntelliJ Platform's Kotlin UI DSL (host, not served): panel {}, Panel, Row, Cell and the bindings this
// plug-in calls. It builds plain Swing components stacked top to bottom; bound cells register with the DialogPanel, so
// apply, reset and isModified work on them.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableBooleanProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

enum class BottomGap(internal val size: Int) { NONE(0), SMALL(4), MEDIUM(8) }

/** Builds a settings panel from [init]; its bound values are loaded at once. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel(StackLayout())
  Panel(dialogPanel, dialogPanel).init()
  dialogPanel.reset()
  return dialogPanel
}

class Panel internal constructor(private val root: DialogPanel, private val container: JPanel) {
  /** Adds a row, with [label] in front of its cells when given. */
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(root)
    if (label != null) row.line.add(JLabel(label))
    container.add(row.component)
    row.init()
    return row
  }

  /** Adds a titled section holding the rows [init] adds. */
  fun group(title: String, init: Panel.() -> Unit): Row = section(title, collapsible = false, init)

  /** Adds a titled section that the user can fold by clicking its title. */
  fun collapsibleGroup(title: String, init: Panel.() -> Unit): Row = section(title, collapsible = true, init)

  private fun section(title: String, collapsible: Boolean, init: Panel.() -> Unit): Row {
    val content = JPanel(StackLayout()).apply { border = BorderFactory.createEmptyBorder(0, 16, 0, 0) }
    val header = JLabel(title).apply { font = JBFont.label().asBold() }
    val row = Row(root)
    row.component.add(JPanel(StackLayout()).apply {
      add(header)
      add(JSeparator())
    }, 0)
    row.component.remove(row.line)
    row.component.add(content)
    if (collapsible) {
      fun show(expanded: Boolean) {
        content.isVisible = expanded
        header.text = (if (expanded) "\u25BE " else "\u25B8 ") + title
        row.component.revalidate()
      }
      header.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      header.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = show(!content.isVisible)
      })
      show(false)
    }
    container.add(row.component)
    Panel(root, content).init()
    return row
  }
}

class Row internal constructor(internal val root: DialogPanel) {
  internal val line = JPanel(FlowLayout(FlowLayout.LEFT, 8, 2)).apply { isOpaque = false }
  /** The row's component: the line of cells, then any comments under it. */
  val component: JPanel = JPanel(StackLayout()).apply {
    isOpaque = false
    add(line)
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    line.add(component)
    return Cell(component, this)
  }

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }

  fun enabled(isEnabled: Boolean): Row = apply { setEnabledDeep(component, isEnabled) }

  fun bottomGap(gap: BottomGap): Row = apply { component.border = BorderFactory.createEmptyBorder(0, 0, gap.size, 0) }

  internal fun addComment(text: String) {
    val comment = JLabel(if (text.startsWith("<html>")) text else "<html>$text</html>").apply {
      font = JBFont.small()
      foreground = UIUtil.getLabelInfoForeground()
      border = BorderFactory.createEmptyBorder(0, 8 + 24, 2, 0)
    }
    component.add(comment)
  }

  private fun setEnabledDeep(c: Component, enabled: Boolean) {
    c.isEnabled = enabled
    if (c is Container) c.components.forEach { setEnabledDeep(it, enabled) }
  }
}

class Cell<T : JComponent> internal constructor(val component: T, internal val row: Row) {
  /** Keeps the component enabled exactly while [property] is true. */
  fun enabledIf(property: ObservableBooleanProperty): Cell<T> = apply {
    component.isEnabled = property.get()
    property.afterChange(null) { component.isEnabled = it }
  }

  fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }

  /** Shows [text] in small grey type under the cell's row. */
  fun comment(text: String): Cell<T> = apply { row.addComment(text) }
}

/** The top-level form of [Cell.comment], for callers that import it. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T : JComponent> Cell<T>.comment(text: String): Cell<T> = comment(text)

/** Binds the button's selection: reset reads [getter], apply writes [setter]. */
fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = apply {
  row.root.registerBinding(
    apply = { setter(component.isSelected) },
    reset = { component.isSelected = getter() },
    isModified = { component.isSelected != getter() },
  )
}

/** Lays visible children out top to bottom at their preferred heights and the full width. */
internal class StackLayout : AbstractLayoutManager() {
  override fun preferredLayoutSize(parent: Container): Dimension {
    val visible = parent.components.filter { it.isVisible }
    val insets = parent.insets
    return Dimension(
      (visible.maxOfOrNull { it.preferredSize.width } ?: 0) + insets.left + insets.right,
      visible.sumOf { it.preferredSize.height } + insets.top + insets.bottom,
    )
  }

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    var y = insets.top
    val width = parent.width - insets.left - insets.right
    for (c in parent.components) {
      if (!c.isVisible) continue
      val h = c.preferredSize.height
      c.setBounds(insets.left, y, width, h)
      y += h
    }
  }
}
