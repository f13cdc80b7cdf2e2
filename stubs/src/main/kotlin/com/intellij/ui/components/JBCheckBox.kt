// Stand-in for the IntelliJ Platform's JBCheckBox (host, not served): a plain JCheckBox.
package com.intellij.ui.components

import javax.swing.JCheckBox

open class JBCheckBox(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)
