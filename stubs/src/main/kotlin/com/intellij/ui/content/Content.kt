// Stand-in for the IntelliJ Platform's tool-window contents (host, not served): only the usual members.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.ui.content.impl.ContentImpl
import javax.swing.JComponent

interface Content : Disposable {
  val component: JComponent
  var displayName: String?
  var isCloseable: Boolean
  var preferredFocusableComponent: JComponent?
  fun setDisposer(disposer: Disposable)
  fun getManager(): ContentManager?
}

interface ContentManager : Disposable {
  val component: JComponent
  val contents: Array<Content>
  val contentCount: Int get() = contents.size
  val selectedContent: Content?
  fun addContent(content: Content)
  fun removeContent(content: Content, dispose: Boolean): Boolean
  fun removeAllContents(dispose: Boolean) = contents.forEach { removeContent(it, dispose) }
  fun setSelectedContent(content: Content)
  fun getContent(index: Int): Content? = contents.getOrNull(index)
  fun findContent(displayName: String?): Content? = contents.firstOrNull { it.displayName == displayName }
}

interface ContentFactory {
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content

  companion object {
    private val instance = object : ContentFactory {
      // isLockable is ignored here, whereas the platform's factory passes it on and makes the
      // content pinnable by it.
      override fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
        ContentImpl(component ?: javax.swing.JPanel(), displayName)
    }

    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}

