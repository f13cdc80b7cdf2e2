// Stand-in for the IntelliJ Platform's status bar and its widgets (host, not served): only the members this plug-in calls.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.Icon

interface StatusBar {
  val project: Project?
  fun updateWidget(id: String)
  fun getWidget(id: String): StatusBarWidget?
}

interface StatusBarWidget : Disposable {
  fun ID(): String
  fun getPresentation(): WidgetPresentation? = null
  fun install(statusBar: StatusBar) {}
  override fun dispose() {}

  interface WidgetPresentation {
    fun getTooltipText(): String? = null
    fun getClickConsumer(): Consumer<MouseEvent>? = null
  }

  interface IconPresentation : WidgetPresentation {
    fun getIcon(): Icon?
  }

  interface TextPresentation : WidgetPresentation {
    fun getText(): String
  }

  interface Multiframe : StatusBarWidget {
    fun copy(): StatusBarWidget
  }
}

interface StatusBarWidgetFactory {
  fun getId(): String
  fun getDisplayName(): String
  fun isAvailable(project: Project): Boolean = true
  fun createWidget(project: Project): StatusBarWidget
  fun disposeWidget(widget: StatusBarWidget) = Disposer.dispose(widget)
  fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
}
