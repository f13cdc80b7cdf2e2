// Stand-in for the IntelliJ Platform's setEmptyState extension (host, not served): the text shown while a field is empty.
package com.intellij.openapi.ui

import com.intellij.ui.components.JBTextArea

fun <T : JBTextArea> T.setEmptyState(text: String): T = apply { emptyText.text = text }
