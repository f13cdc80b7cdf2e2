/*
 * Keeps a list of status bar widgets and asks each one to refresh its status whenever any editor
 * gains or loses focus. Widgets join through addWidget, which also ties their removal to their
 * disposal, and the shared list is guarded by its own monitor.
 */
package com.android.studio.ml.completion

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.util.Disposer

/**
 * Refreshes the registered widgets when an editor gains or loses focus.
 */
@Service
internal class EditorFocusChangeListener : FocusChangeListener {
  companion object {
    fun getInstance(): EditorFocusChangeListener = service<EditorFocusChangeListener>()
  }

  private val widgets = mutableListOf<SmlInlineCompletionStatusBarWidgetFactory.Widget>()

  override fun focusGained(editor: Editor) {
    triggerAllWidgetUpdate("editor focusGained")
  }

  override fun focusLost(editor: Editor) {
    triggerAllWidgetUpdate("editor focusLost")
  }

  private fun triggerAllWidgetUpdate(reason: String) {
    // Takes a snapshot under the lock so that refreshStatus runs without holding it, and a widget
    // added or disposed during a refresh cannot change the list being iterated.
    val localWidgets = synchronized(widgets) { widgets.toList() }

    localWidgets.forEach {
      it.refreshStatus(reason)
    }
  }

  fun addWidget(widget: SmlInlineCompletionStatusBarWidgetFactory.Widget) {
    // Unregister itself when the widget is being disposed.
    Disposer.register(widget) {
      removeWidget(widget)
    }

    synchronized(widgets) {
      widgets.add(widget)
    }
  }

  private fun removeWidget(widget: SmlInlineCompletionStatusBarWidgetFactory.Widget) {
    synchronized(widgets) {
      widgets.remove(widget)
    }
  }
}
