package com.android.studio.ml.devmode

import com.intellij.ide.util.PropertiesComponent

/** How dev mode uses cached answers. */
enum class DevModePlayback {
  /** Always asks the backing model (still records). */
  Live,
  /** Answers from the cache when the same request was cached, else asks the backing model. */
  Replay,
  /** Answers only from the cache, matching the whole request; a miss throws. */
  Test,
  /** Answers only from the cache, matching the last question alone; a miss throws. */
  TestQueryOnly;

  companion object {
    private const val BEHAVIOR_KEY = "com.android.studio.ml.devmode.playback"

    fun toBehavior(name: String): DevModePlayback? = entries.firstOrNull { it.name.equals(name.trim(), true) }

    var behavior: DevModePlayback
      get() = PropertiesComponent.getInstance().getValue(BEHAVIOR_KEY)?.let { toBehavior(it) } ?: Replay
      set(value) = PropertiesComponent.getInstance().setValue(BEHAVIOR_KEY, value.name)
  }
}
