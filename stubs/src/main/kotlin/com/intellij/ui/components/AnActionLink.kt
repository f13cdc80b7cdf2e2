// Stand-in for the IntelliJ Platform's AnActionLink (host, not served): a link that performs an action when clicked.
package com.intellij.ui.components

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.HyperlinkLabel

class AnActionLink(text: String, val action: AnAction, private val place: String) : HyperlinkLabel(text) {
  constructor(action: AnAction, place: String) : this(action.templateText ?: "", action, place)
  constructor(text: String, action: AnAction) : this(text, action, "AnActionLink")

  init {
    addHyperlinkListener {
      val presentation = action.templatePresentation.clone()
      val event = AnActionEvent.createFromDataContext(place, presentation, DataManager.getInstance().getDataContext(this))
      action.update(event)
      if (presentation.isEnabled) action.actionPerformed(event)
    }
  }
}
