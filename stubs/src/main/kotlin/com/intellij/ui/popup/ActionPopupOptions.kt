// Stand-in for the IntelliJ Platform's ActionPopupOptions (host, not served): how an action group popup lists its actions.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.AnAction
import java.util.function.Predicate

class ActionPopupOptions private constructor(
  val showNumbers: Boolean,
  val useAlphaAsNumbers: Boolean,
  val showDisabledActions: Boolean,
  val honorActionMnemonics: Boolean,
  /** The most rows shown at once; -1 for no limit. */
  val maxRowCount: Int,
  val autoSelection: Boolean,
  val preselectCondition: Predicate<AnAction>?,
) {
  companion object {
    @JvmStatic fun create(
      showNumbers: Boolean, useAlphaAsNumbers: Boolean, showDisabledActions: Boolean, honorActionMnemonics: Boolean,
      maxRowCount: Int, autoSelection: Boolean, preselectCondition: Predicate<AnAction>?,
    ): ActionPopupOptions = ActionPopupOptions(
      showNumbers, useAlphaAsNumbers, showDisabledActions, honorActionMnemonics, maxRowCount, autoSelection, preselectCondition,
    )
  }
}
