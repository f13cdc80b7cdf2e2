// Stand-in for the IntelliJ Platform's shortcut classes (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem

import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

abstract class Shortcut

class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut() {
  override fun equals(other: Any?): Boolean =
    other is KeyboardShortcut && other.firstKeyStroke == firstKeyStroke && other.secondKeyStroke == secondKeyStroke
  override fun hashCode(): Int = firstKeyStroke.hashCode() * 31 + (secondKeyStroke?.hashCode() ?: 0)
  override fun toString(): String = listOfNotNull(firstKeyStroke, secondKeyStroke).joinToString(", ")
}

interface ShortcutSet {
  val shortcuts: Array<Shortcut>
}

class CustomShortcutSet(vararg shortcuts: Shortcut) : ShortcutSet {
  override val shortcuts: Array<Shortcut> = arrayOf(*shortcuts)

  constructor(vararg keyStrokes: KeyStroke) : this(*keyStrokes.map { KeyboardShortcut(it, null) }.toTypedArray<Shortcut>())
}

/**
 * Fixed key strokes here; the platform's CommonShortcuts takes both sets from the active keymap,
 * so remapped shortcuts are not seen.
 */
object CommonShortcuts {
  @JvmStatic fun getDelete(): ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0))
  @JvmStatic fun getInsert(): ShortcutSet = CustomShortcutSet(
    KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_DOWN_MASK))
}
