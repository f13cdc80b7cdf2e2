// Stand-in for the IntelliJ Platform's PlatformIcons (host, not served): the icons this plug-in uses, plain placeholders
// (that of the copy button carries a word, as the button shows no text).
package com.intellij.util

import com.intellij.openapi.util.WordIcon
import java.awt.Color
import javax.swing.Icon

object PlatformIcons {
  @JvmField val COPY_ICON: Icon = WordIcon("Copy", 16, Color(0x2A8FB8))
}
