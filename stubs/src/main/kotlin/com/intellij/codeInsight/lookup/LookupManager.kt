// Stand-in for the IntelliJ Platform's LookupManager (host, not served): the completion popup shown in an editor, if any.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

interface Lookup {
  val editor: Editor
  val isFocused: Boolean
}

object LookupManager {
  private val ACTIVE = Key.create<Lookup>("LookupManager.active")

  /** The lookup shown in [editor]; none is shown unless the host sets one with [setActiveLookup]. */
  @JvmStatic fun getActiveLookup(editor: Editor?): Lookup? = editor?.getUserData(ACTIVE)

  @JvmStatic fun setActiveLookup(editor: Editor, lookup: Lookup?) = editor.putUserData(ACTIVE, lookup)
}
