/*
 * Wraps PopupFactoryImpl.ActionGroupPopup in an open subclass that adds no behaviour. Its
 * constructor passes all eight arguments unchanged and in order to the parent, including the
 * nullable parent popup, title and dispose callback.
 */
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.util.NlsContexts

object PopupFactoryImplCompat {
  open class ActionGroupPopup(
    parentPopup: WizardPopup?, title: @NlsContexts.PopupTitle String?,
    actionGroup: ActionGroup, dataContext: DataContext, actionPlace: String,
    presentationFactory: PresentationFactory, options: ActionPopupOptions, disposeCallback: Runnable?
  ) : PopupFactoryImpl.ActionGroupPopup(parentPopup, title, actionGroup, dataContext, actionPlace, presentationFactory, options, disposeCallback)
}
