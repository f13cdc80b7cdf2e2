package com.android.studio.ml.settings

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/** Settings of the AI features inside the editor. */
@Service(Service.Level.APP)
@State(name = "EditorAiAppSettings", storages = [Storage("studiobot.editor.xml")])
class EditorAiAppSettings : SimplePersistentStateComponent<EditorAiAppSettings.EditorState>(EditorState()) {
  class EditorState : BaseState() {
    var enableSmartSuggestion by property(true)
  }

  /** Whether renaming a symbol offers names suggested by the model. */
  var enableSmartSuggestion: Boolean
    get() = state.enableSmartSuggestion
    set(value) {
      state.enableSmartSuggestion = value
    }
}
