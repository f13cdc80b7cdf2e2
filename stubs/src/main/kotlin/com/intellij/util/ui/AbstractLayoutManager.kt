// Stand-in for the IntelliJ Platform's AbstractLayoutManager (host, not served): LayoutManager2 with empty defaults.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2

abstract class AbstractLayoutManager : LayoutManager2 {
  override fun addLayoutComponent(comp: Component, constraints: Any?) {}
  override fun addLayoutComponent(name: String, comp: Component) {}
  override fun removeLayoutComponent(comp: Component) {}
  override fun maximumLayoutSize(target: Container): Dimension = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
  override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)
  override fun getLayoutAlignmentX(target: Container): Float = 0.5f
  override fun getLayoutAlignmentY(target: Container): Float = 0.5f
  override fun invalidateLayout(target: Container) {}
}
