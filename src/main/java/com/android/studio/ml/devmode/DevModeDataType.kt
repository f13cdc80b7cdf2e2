package com.android.studio.ml.devmode

import com.intellij.ide.util.PropertiesComponent

/** The kinds of model exchanges dev mode can record and play back. */
enum class DevModeDataType {
  /** Chat answers (`Model.generateContent`). */
  CHAT,
  /** Generated code (`Model.generateCode`, used by transforms). */
  CODE,
  /** Inline code completions. */
  COMPLETION;

  companion object {
    private const val AUTO_SAVE_KEY = "com.android.studio.ml.devmode.autoSave"

    /** Parses `all`/`on`, `off`/blank, or names separated by `,` or `|` (any case). */
    fun toDataTypes(text: String): Set<DevModeDataType> =
      when (text.trim().lowercase()) {
        "", "off" -> emptySet()
        "all", "on" -> entries.toSet()
        else ->
          text.split(',', '|').mapNotNull { n -> entries.firstOrNull { it.name.equals(n.trim(), true) } }.toSet()
      }

    /** The inverse of [toDataTypes]. */
    fun toPersistentString(types: Set<DevModeDataType>): String =
      when {
        types.isEmpty() -> "off"
        types.containsAll(entries) -> "all"
        else -> entries.filter { it in types }.joinToString(",") { it.name }
      }

    /** The exchanges saved to the cache as they happen; the rest only by `saveLast`. */
    var autoSave: Set<DevModeDataType>
      get() = toDataTypes(PropertiesComponent.getInstance().getValue(AUTO_SAVE_KEY) ?: "")
      set(value) = PropertiesComponent.getInstance().setValue(AUTO_SAVE_KEY, toPersistentString(value))
  }
}
