// Stand-in for the IntelliJ Platform's tool window (host, not served): a panel showing the selected content.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.impl.ContentManagerImpl
import javax.swing.Icon
import javax.swing.JComponent

class ToolWindowImpl(
  override val id: String,
  override val project: Project,
  val anchor: ToolWindowAnchor = ToolWindowAnchor.RIGHT,
) : ToolWindowEx {
  override val disposable: Disposable = Disposer.newDisposable("ToolWindow $id").also { Disposer.register(project, it) }
  private val contents = ContentManagerImpl(disposable)
  override val contentManager: ContentManager get() = contents
  override val component: JComponent get() = contents.component
  override var title: String? = null
  override var stripeTitle: String = id
  override var icon: Icon? = null
  override var isVisible = false
    private set

  /** Host side: told when the tool window is shown or hidden, so the window can show or hide its tab. */
  var visibilityListener: ((ToolWindowImpl, Boolean) -> Unit)? = null

  override fun show(runnable: Runnable?) {
    isVisible = true
    visibilityListener?.invoke(this, true)
    runnable?.run()
  }

  override fun hide(runnable: Runnable?) {
    isVisible = false
    visibilityListener?.invoke(this, false)
    runnable?.run()
  }
}
