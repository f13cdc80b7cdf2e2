// Stand-in for Jewel's JewelTheme (not served): the name and darkness of the current Swing look and feel.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import com.intellij.ui.JBColor
import javax.swing.UIManager

object JewelTheme {
  val isDark: Boolean
    @Composable get() = !JBColor.isBright()

  val name: String
    @Composable get() = UIManager.getLookAndFeel()?.name ?: "Default"
}
