/*
 * Re-exports ActionUtil's SHOW_TEXT_IN_TOOLBAR key and gives abstract bases over DumbAwareAction,
 * ComboBoxAction and DecorativeElement for subclassing. The no-argument action constructor passes
 * null text.
 */
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.DecorativeElement
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsActions

object ActionUtilCompat {

  val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = ActionUtil.SHOW_TEXT_IN_TOOLBAR

  abstract class DumbAwareActionWithTextInToolbar : DumbAwareAction {
    constructor() : this(null)
    constructor(text: @NlsActions.ActionText String?) : super(text)
  }

  abstract class ComboBoxActionWithTextInToolbar : ComboBoxAction()
  abstract class DecorativeElementWithTextInToolbar : DecorativeElement()
}
