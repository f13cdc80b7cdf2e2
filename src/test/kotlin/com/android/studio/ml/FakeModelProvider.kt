package com.android.studio.ml

import com.android.tools.idea.studiobot.Model

/** A provider registered by a test: enabled, ready until the test says otherwise, with no model behind it. */
open class FakeModelProvider(override val id: String) : ModelProvider {
  override val model: Model get() = error("not used")
  override val completionModel: CompletionModel get() = NullCompletionModel
  override val isEnabled = true
  override val isGeoLocked = false
  override var state: ModelProvider.State = ModelProvider.State.Ready
}
