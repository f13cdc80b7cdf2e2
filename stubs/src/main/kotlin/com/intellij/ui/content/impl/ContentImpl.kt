// Stand-in for the IntelliJ Platform's tool-window contents (host, not served): a tabbed panel of contents.
package com.intellij.ui.content.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTabbedPane

class ContentImpl(override val component: JComponent, override var displayName: String?) : Content {
  override var isCloseable = true
  override var preferredFocusableComponent: JComponent? = null
  internal var manager: ContentManager? = null

  override fun setDisposer(disposer: Disposable) = Disposer.register(this, disposer)
  override fun getManager() = manager
  override fun dispose() {}
}

class ContentManagerImpl(parent: Disposable) : ContentManager {
  private val items = mutableListOf<Content>()
  private val panel = JPanel(BorderLayout())
  /**
   * Clicking a tab does not change selectedContent here, whereas the platform's manager follows
   * the user's tab choice.
   */
  private val tabs = JTabbedPane()

  init {
    Disposer.register(parent, this)
  }

  override val component: JComponent get() = panel
  override val contents: Array<Content> get() = items.toTypedArray()
  override var selectedContent: Content? = null
    private set

  override fun addContent(content: Content) {
    items += content
    (content as? ContentImpl)?.manager = this
    if (selectedContent == null) selectedContent = content
    relayout()
  }

  override fun removeContent(content: Content, dispose: Boolean): Boolean {
    if (!items.remove(content)) return false
    if (selectedContent == content) selectedContent = items.firstOrNull()
    if (dispose) Disposer.dispose(content)
    relayout()
    return true
  }

  override fun setSelectedContent(content: Content) {
    selectedContent = content
    if (items.size > 1) tabs.selectedIndex = items.indexOf(content)
  }

  // One content fills the panel; several are tabs named by their display names.
  private fun relayout() {
    panel.removeAll()
    tabs.removeAll()
    if (items.size == 1) panel.add(items[0].component)
    else if (items.size > 1) {
      items.forEach { tabs.addTab(it.displayName ?: "", it.component) }
      selectedContent?.let { tabs.selectedIndex = items.indexOf(it) }
      panel.add(tabs)
    }
    panel.revalidate()
    panel.repaint()
  }

  override fun dispose() = items.toList().forEach { Disposer.dispose(it) }
}
