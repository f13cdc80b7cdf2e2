// Stand-in for the IntelliJ Platform's ComboBoxAction (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionGroup

/** A group shown as a combo box whose popup lists the children. */
abstract class ComboBoxAction protected constructor() : ActionGroup()
