/*
 * Three Swing layout managers that track no constraints and read the parent's visible children on
 * every call, adding the parent's insets to their sizes. The vertical and horizontal lists are
 * each bound to one container and check it. The centring layout works on any container.
 */
package com.android.studio.ml.bot.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/** Stacks the visible children of [container] top to bottom, [gap] apart; [fillWidth] stretches them to its width. */
class VerticalListLayout(private val gap: Int, private val container: Container, private val fillWidth: Boolean = true) :
  LayoutManager {
  /**
   * Nothing is recorded; children are always read from the parent.
   */
  override fun addLayoutComponent(name: String?, comp: Component?) {}

  override fun removeLayoutComponent(comp: Component?) {}

  override fun preferredLayoutSize(parent: Container) = size(parent) { it.preferredSize }

  override fun minimumLayoutSize(parent: Container) = size(parent) { it.minimumSize }

  /**
   * For example, visible children of 100x20 and 80x30 with a gap of 8 give 100 by 58 plus insets.
   * With none visible, coerceAtLeast keeps the gap term at zero, which gives just the insets.
   */
  private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
    val visible = parent.components.filter { it.isVisible }
    val insets = parent.insets
    val width = visible.maxOfOrNull { of(it).width } ?: 0
    val height = visible.sumOf { of(it).height } + gap * (visible.size - 1).coerceAtLeast(0)
    return Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
  }

  override fun layoutContainer(parent: Container) {
    // Throws IllegalStateException if this layout is installed on a container other than the one
    // it was built for.
    check(parent === container) { "VerticalListLayout is bound to another container" }
    val insets = parent.insets
    val width = parent.width - insets.left - insets.right
    var y = insets.top
    for (child in parent.components.filter { it.isVisible }) {
      // Without fillWidth, each child keeps its preferred width, clamped to the available width.
      val w = if (fillWidth) width else minOf(width, child.preferredSize.width)
      // The height follows the width the child gets (wrapped text).
      child.setSize(w, child.preferredSize.height)
      // The preferred height is read again after setSize, so that a height that depends on the
      // width is used.
      val h = child.preferredSize.height
      child.setBounds(insets.left, y, w, h)
      y += h + gap
    }
  }
}

/** Puts the visible children of [target] in a row, [gap] apart; wraps to new rows ([rowGap] apart) when [wrap] is set. */
class HorizontalListLayout(
  private val gap: Int = 12,
  private val target: Container,
  private val wrap: Boolean = false,
  private val rowGap: Int = 0,
) : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) {}

  override fun removeLayoutComponent(comp: Component?) {}

  override fun preferredLayoutSize(parent: Container): Dimension = arrange(parent, apply = false)

  override fun minimumLayoutSize(parent: Container): Dimension = arrange(parent, apply = false)

  override fun layoutContainer(parent: Container) {
    arrange(parent, apply = true)
  }

  private fun arrange(parent: Container, apply: Boolean): Dimension {
    // Unlike the vertical list, this layout also checks the container when sizes are asked for.
    check(parent === target) { "HorizontalListLayout is bound to another container" }
    val insets = parent.insets
    // Without wrapping, or before the parent has any width, the row is unbounded, so the preferred
    // size is a single row.
    val maxWidth = if (wrap && parent.width > 0) parent.width - insets.left - insets.right else Int.MAX_VALUE
    var x = 0
    var y = 0
    var rowHeight = 0
    var width = 0
    for (child in parent.components.filter { it.isVisible }) {
      val size = child.preferredSize
      // The x > 0 test puts a child wider than the row alone on its own row instead of opening an
      // empty row first.
      if (x > 0 && x + size.width > maxWidth) {
        x = 0
        y += rowHeight + rowGap
        rowHeight = 0
      }
      if (apply) child.setBounds(insets.left + x, insets.top + y, size.width, size.height)
      x += size.width + gap
      // x includes a trailing gap, which is subtracted here. With widths 50 and 60 and a gap of
      // 12, x goes 62 then 134, and width goes 50 then 122.
      width = maxOf(width, x - gap)
      rowHeight = maxOf(rowHeight, size.height)
    }
    // The height is the offset of the last row plus that row's tallest child.
    return Dimension(width + insets.left + insets.right, y + rowHeight + insets.top + insets.bottom)
  }
}

/** Centres the first visible child at its preferred size (clamped to the container). */
class CenterContentLayout : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) {}

  override fun removeLayoutComponent(comp: Component?) {}

  /**
   * An empty Dimension when no child is visible.
   */
  override fun preferredLayoutSize(parent: Container): Dimension = content(parent)?.preferredSize ?: Dimension()

  override fun minimumLayoutSize(parent: Container): Dimension = content(parent)?.minimumSize ?: Dimension()

  override fun layoutContainer(parent: Container) {
    val child = content(parent) ?: return
    // Clamping to the parent keeps an oversized child inside it, at offset 0 on that axis. Integer
    // division rounds the centring offsets down.
    val w = minOf(child.preferredSize.width, parent.width)
    val h = minOf(child.preferredSize.height, parent.height)
    child.setBounds((parent.width - w) / 2, (parent.height - h) / 2, w, h)
  }

  /**
   * Only this child is laid out; other visible children keep whatever bounds they had.
   */
  private fun content(parent: Container) = parent.components.firstOrNull { it.isVisible }
}
